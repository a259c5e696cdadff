package com.zendeno.core.comm.response.counts;

import java.io.Serializable;

/**
 * Counts of recorded objects; empty until the agent reports some.
 */
public class ObjectCounts implements Serializable {
}
