package com.zendeno.core.comm.request.heap;

import com.zendeno.agent.comm.RequestParameters;

/**
 * Asks for the classes of a heap dataset.
 */
public class ClassesParams implements RequestParameters {
    private final int datasetId;
    private final boolean filtered;

    public ClassesParams(int datasetId, boolean filtered) {
        this.datasetId = datasetId;
        this.filtered = filtered;
    }
}
