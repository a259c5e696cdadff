package com.zendeno.core.comm.response;

/**
 * A set of heap objects the agent keeps under an id for later requests.
 */
public class HeapDataset extends DataResponse {
    private final int id;

    public HeapDataset(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
