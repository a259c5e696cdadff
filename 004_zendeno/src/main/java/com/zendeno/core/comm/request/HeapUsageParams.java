package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;

/**
 * Asks for the heap usage; reset starts a new series.
 */
public class HeapUsageParams implements RequestParameters {
    private final boolean reset;

    public HeapUsageParams(boolean reset) {
        this.reset = reset;
    }
}
