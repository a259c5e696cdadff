package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;

/**
 * Switches CPU or allocation recording, for the classes the filter names.
 */
public class RecordingParams implements RequestParameters {
    private final boolean enabled;
    private final String filter;

    public RecordingParams(boolean enabled, String filter) {
        this.enabled = enabled;
        this.filter = filter;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
