package com.zendeno.core.comm.data;

import com.zendeno.core.calltree.CallTreeRoot;
import com.zendeno.core.comm.response.DataResponse;

/**
 * The agent's answer to a probe's call tree request: the call tree of the probe's payloads.
 */
public class PayloadTreeUpdateData extends DataResponse {
    private final CallTreeRoot callStackTree;

    public PayloadTreeUpdateData(CallTreeRoot callStackTree) {
        this.callStackTree = callStackTree;
    }

    public CallTreeRoot getCallStackTree() {
        return callStackTree;
    }
}
