package com.zendeno.core.comm.response;

import java.io.Serializable;

/**
 * The object counts of the recorded clusters; empty until the agent reports some.
 */
public class ClusterCounts implements Serializable {
}
