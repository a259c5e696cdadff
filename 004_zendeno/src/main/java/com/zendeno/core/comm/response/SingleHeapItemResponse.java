/*
 * Carries one heap item in a response; the constructor stores it as given, null included.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.model.HeapItem;

/**
 * One object of a heap dump.
 */
public class SingleHeapItemResponse extends DataResponse {
    private final HeapItem heapItem;

    public SingleHeapItemResponse(HeapItem heapItem) {
        this.heapItem = heapItem;
    }

    public HeapItem getHeapItem() {
        return heapItem;
    }
}
