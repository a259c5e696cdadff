/*
 * Carries the dataset id, object id, offset, overflow and sort orderings of an allocations
 * request. Filters are added after construction by withFilters, which returns the same object for
 * chaining; they stay null if it is never called.
 */
package com.zendeno.core.comm.request.heap;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.core.comm.request.HeapFilters;
import com.zendeno.core.model.Ordering;

import java.util.List;

/**
 * Asks for the allocations of a heap dataset in an order.
 */
public class AllocationsParams implements RequestParameters {
    private final int datasetId;
    private final int objectId;
    private final int offset;
    private final int overflow;
    /**
     * A single ordering kept next to the list below; the constructor stores both unchanged and
     * checks neither against the other.
     */
    private final Ordering orderBy;
    private final List<Ordering> orderings;
    private HeapFilters filters;

    public AllocationsParams(int datasetId, int objectId, int offset, int overflow, Ordering orderBy,
            List<Ordering> orderings) {
        this.datasetId = datasetId;
        this.objectId = objectId;
        this.offset = offset;
        this.overflow = overflow;
        this.orderBy = orderBy;
        this.orderings = orderings;
    }

    /**
     * Replaces any filters set before, and passing null clears them.
     */
    public AllocationsParams withFilters(HeapFilters filters) {
        this.filters = filters;
        return this;
    }
}
