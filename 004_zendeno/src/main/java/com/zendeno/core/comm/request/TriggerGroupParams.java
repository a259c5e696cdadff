/*
 * Request parameters applying one enabled flag to the named trigger groups.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;

import java.util.List;

/**
 * Enables or disables groups of triggers.
 */
public class TriggerGroupParams implements RequestParameters {
    private final boolean enabled;
    private final List<String> groups;

    public TriggerGroupParams(boolean enabled, List<String> groups) {
        this.enabled = enabled;
        // Keeps the caller's list reference as given, with no copy and no null check.
        this.groups = groups;
    }
}
