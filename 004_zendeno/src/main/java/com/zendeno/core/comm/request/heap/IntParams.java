package com.zendeno.core.comm.request.heap;

import com.zendeno.agent.comm.RequestParameters;

/**
 * A request with one number: a dataset id, a count or a limit.
 */
public class IntParams implements RequestParameters {
    private final int value;

    public IntParams(int value) {
        this.value = value;
    }
}
