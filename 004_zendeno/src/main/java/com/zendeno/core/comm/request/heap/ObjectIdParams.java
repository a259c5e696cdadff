package com.zendeno.core.comm.request.heap;

import com.zendeno.agent.comm.RequestParameters;

/**
 * A request about one heap object.
 */
public class ObjectIdParams implements RequestParameters {
    private final long objectId;

    public ObjectIdParams(long objectId) {
        this.objectId = objectId;
    }
}
