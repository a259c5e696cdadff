package com.zendeno.core.comm.response;

import java.io.Serializable;

/**
 * A response of the profiling agent, tied to the id of the request it answers. A plain instance
 * says that a command was processed and brings no data.
 */
public class DataResponse implements Serializable {
    private int requestId;

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }
}
