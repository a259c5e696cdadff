package com.zendeno.core.comm.data;

import com.zendeno.core.calltree.CallTreeRoot;
import com.zendeno.core.comm.response.DataResponse;

/**
 * The agent's answer to an allocation request: the call tree of the recorded allocations.
 */
public class AllocationUpdateData extends DataResponse {
    private final CallTreeRoot allocationTree;

    public AllocationUpdateData(CallTreeRoot allocationTree) {
        this.allocationTree = allocationTree;
    }

    public CallTreeRoot getAllocationTree() {
        return allocationTree;
    }
}
