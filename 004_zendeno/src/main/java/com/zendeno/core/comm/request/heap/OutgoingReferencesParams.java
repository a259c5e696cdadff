package com.zendeno.core.comm.request.heap;

import com.zendeno.agent.comm.RequestParameters;

/**
 * Asks for the cumulated outgoing references of a heap dataset.
 */
public class OutgoingReferencesParams implements RequestParameters {
    private final int datasetId;
    private final boolean sort;

    public OutgoingReferencesParams(int datasetId, boolean sort) {
        this.datasetId = datasetId;
        this.sort = sort;
    }
}
