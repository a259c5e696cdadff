package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.agent.probe.config.ProbeSet;
import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.analysis.filter.TreeParameters;
import com.zendeno.core.config.calltree.GroupingMode;

import java.util.Set;

/**
 * Request for the call tree of a probe's payloads: grouping, the threads left out (null for
 * none), thread status, the probe whose payloads make the tree, the depth limit (null for none)
 * and whether the nodes come with their children.
 */
public class CallTreeRequest implements RequestParameters, TreeParameters {
    private final GroupingMode groupingMode;
    private final Set<Long> excludedThreads;
    private final CoreThreadStatus threadStatus;
    private final String probeName;
    private final Integer limit;
    private final boolean withChildren;
    private ProbeSet probes;

    public CallTreeRequest(GroupingMode groupingMode, Set<Long> excludedThreads, CoreThreadStatus threadStatus,
            String probeName, Integer limit, boolean withChildren) {
        this.groupingMode = groupingMode;
        this.excludedThreads = excludedThreads;
        this.threadStatus = threadStatus;
        this.probeName = probeName;
        this.limit = limit;
        this.withChildren = withChildren;
    }

    /**
     * @param probes the probes whose data the tree covers
     */
    public CallTreeRequest withProbes(ProbeSet probes) {
        this.probes = probes;
        return this;
    }

    @Override
    public GroupingMode getGroupingMode() {
        return groupingMode;
    }
}
