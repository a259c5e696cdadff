package com.zendeno.core.comm.data;

import com.zendeno.core.calltree.CallTreeRoot;
import com.zendeno.core.comm.response.DataResponse;

/**
 * The agent's answer to a CPU call tree request: the call tree of the recorded times.
 */
public class CpuTreeUpdateData extends DataResponse {
    private final CallTreeRoot callStackTree;

    public CpuTreeUpdateData(CallTreeRoot callStackTree) {
        this.callStackTree = callStackTree;
    }

    public CallTreeRoot getCallStackTree() {
        return callStackTree;
    }
}
