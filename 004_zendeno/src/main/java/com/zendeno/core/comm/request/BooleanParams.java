package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;

/**
 * Switches a recording or setting of the agent on or off.
 */
public class BooleanParams implements RequestParameters {
    private final boolean enabled;

    public BooleanParams(boolean enabled) {
        this.enabled = enabled;
    }
}
