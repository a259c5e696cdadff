package com.zendeno.core.comm.response;

/**
 * A single number sent by the agent.
 */
public class LongResponse extends DataResponse {
    private final long value;

    public LongResponse(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
