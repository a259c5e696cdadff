package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;

/**
 * Switches monitor recording with its blocking and waiting thresholds in ms.
 */
public class MonitorRecordingParams implements RequestParameters {
    private final boolean enabled;
    private final int blockingThreshold;
    private final int waitingThreshold;

    public MonitorRecordingParams(boolean enabled, int blockingThreshold, int waitingThreshold) {
        this.enabled = enabled;
        this.blockingThreshold = blockingThreshold;
        this.waitingThreshold = waitingThreshold;
    }
}
