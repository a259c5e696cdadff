package com.zendeno.agent.probe.config;

import java.util.Set;

/**
 * The probes a view shows: those whose ids it names.
 */
public class ProbeFilter {
    private final Set<String> probeIds;

    public ProbeFilter(Set<String> probeIds) {
        this.probeIds = probeIds;
    }

    public boolean accepts(String probeId) {
        return probeIds.contains(probeId);
    }

    public boolean isEmpty() {
        return probeIds.isEmpty();
    }
}
