/*
 * Indexes the given probes by their id in a map that keeps insertion order, and records whether
 * the agent has described all of them.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.probe.ProbeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The probes the agent runs, by id; complete once the agent has described all of them.
 */
public class ProbeDescriptionsResponse extends DataResponse {
    private final Map<String, ProbeInfo> probeMap = new LinkedHashMap<>();
    private final boolean complete;

    public ProbeDescriptionsResponse(Collection<ProbeInfo> probes, boolean complete) {
        // A repeated id replaces the earlier probe but keeps its place: for ids a, b, a the map
        // holds a, b in that order, with the second a as the value.
        for (ProbeInfo probe : probes) {
            probeMap.put(probe.getId(), probe);
        }
        this.complete = complete;
    }

    public boolean isComplete() {
        return complete;
    }

    public Map<String, ProbeInfo> getProbeMap() {
        return probeMap;
    }

    /**
     * Builds a new list on every call, so changing it leaves the map untouched, unlike
     * getProbeMap, which returns the map itself.
     */
    public Collection<ProbeInfo> getDescriptions() {
        return new ArrayList<>(probeMap.values());
    }
}
