/*
 * Holds the dataset id, object id, search configuration and forceConfigSettings flag of a heap
 * item search request, all final and unchecked, so a null search configuration is passed on as is.
 */
package com.zendeno.core.comm.request.heap;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.core.model.SearchConfig;

/**
 * Asks for the objects of a heap dataset that a search finds.
 */
public class HeapItemParams implements RequestParameters {
    private final int datasetId;
    private final int objectId;
    private final SearchConfig searchConfig;
    private final boolean forceConfigSettings;

    public HeapItemParams(int datasetId, int objectId, SearchConfig searchConfig, boolean forceConfigSettings) {
        this.datasetId = datasetId;
        this.objectId = objectId;
        this.searchConfig = searchConfig;
        this.forceConfigSettings = forceConfigSettings;
    }
}
