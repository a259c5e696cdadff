/*
 * Immutable request parameters: two independent recording switches plus a lower time limit, all
 * fixed by the constructor.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;

/**
 * Switches the recording of traces and monitor contention.
 */
public class TraceRecordingParams implements RequestParameters {
    private final boolean recordTraces;
    private final boolean recordMonitorContention;
    /**
     * Kept as given; the constructor checks no range, so a negative value is stored unchanged.
     */
    private final int lowerTimeLimit;

    public TraceRecordingParams(boolean recordTraces, boolean recordMonitorContention, int lowerTimeLimit) {
        this.recordTraces = recordTraces;
        this.recordMonitorContention = recordMonitorContention;
        this.lowerTimeLimit = lowerTimeLimit;
    }
}
