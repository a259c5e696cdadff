/*
 * Bundles a dataset id, object id, homogeneous flag and excluded ids for an allocation hot spots
 * request. The heap filters are optional: they are set after construction through the chained
 * setter and stay null if it is never called.
 */
package com.zendeno.core.comm.request.heap;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.core.comm.request.HeapFilters;

import java.util.List;

/**
 * Asks for the allocation hot spots of a heap dataset.
 */
public class AllocationHotspotsParams implements RequestParameters {
    private final int datasetId;
    private final int objectId;
    private final boolean homogeneous;
    private final List<Long> excludedIds;
    private HeapFilters filters;

    public AllocationHotspotsParams(int datasetId, int objectId, boolean homogeneous, List<Long> excludedIds) {
        this.datasetId = datasetId;
        this.objectId = objectId;
        this.homogeneous = homogeneous;
        // The list is stored without a copy, so later changes the caller makes to it show in this
        // request.
        this.excludedIds = excludedIds;
    }

    /**
     * Returns this same instance, so the call can follow the constructor in one expression.
     */
    public AllocationHotspotsParams withFilters(HeapFilters filters) {
        this.filters = filters;
        return this;
    }
}
