package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;

/**
 * The parameters of the agent command of the same name, set by the view that sends it.
 */
public class ExpandHotspotParams implements RequestParameters {
}
