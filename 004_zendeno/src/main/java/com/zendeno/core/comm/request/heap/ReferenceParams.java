/*
 * Holds, final and unchecked, the object whose references are paged through, the classJoin flag,
 * the collection ids to exclude, and the number and size of the requested page.
 */
package com.zendeno.core.comm.request.heap;

import com.zendeno.agent.comm.RequestParameters;

import java.util.Set;

/**
 * Asks for one page of the references of a heap object.
 */
public class ReferenceParams implements RequestParameters {
    private final long objectId;
    private final boolean classJoin;
    private final Set<Long> excludedCollectionIds;
    /**
     * The constructor accepts any values here, including zero or negative page numbers and sizes.
     */
    private final int pageNumber;
    private final int pageSize;

    public ReferenceParams(long objectId, boolean classJoin, Set<Long> excludedCollectionIds, int pageNumber, int pageSize) {
        this.objectId = objectId;
        this.classJoin = classJoin;
        this.excludedCollectionIds = excludedCollectionIds;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }
}
