/*
 * Holds the dataset id, sorting flag, decimals count, excluded reference filters and onlyOneOfSet
 * flag of an incoming references request, all final and stored exactly as the constructor gets
 * them.
 */
package com.zendeno.core.comm.request.heap;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.core.model.ReferenceFilter;

import java.util.List;

/**
 * Asks for the cumulated incoming references of a heap dataset.
 */
public class IncomingReferencesParams implements RequestParameters {
    private final int datasetId;
    private final boolean sort;
    private final int decimals;
    /**
     * Stored without a copy, so changes the caller makes to the list later are seen here.
     */
    private final List<ReferenceFilter> excluded;
    private final boolean onlyOneOfSet;

    public IncomingReferencesParams(int datasetId, boolean sort, int decimals, List<ReferenceFilter> excluded,
            boolean onlyOneOfSet) {
        this.datasetId = datasetId;
        this.sort = sort;
        this.decimals = decimals;
        this.excluded = excluded;
        this.onlyOneOfSet = onlyOneOfSet;
    }
}
