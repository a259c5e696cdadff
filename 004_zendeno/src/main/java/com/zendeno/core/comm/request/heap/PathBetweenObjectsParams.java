package com.zendeno.core.comm.request.heap;

import com.zendeno.agent.comm.RequestParameters;

/**
 * The parameters of the agent command of the same name, set by the view that sends it.
 */
public class PathBetweenObjectsParams implements RequestParameters {
}
