package com.zendeno.core.comm.request.alloc;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.core.analysis.filter.LivenessFilter;
import com.zendeno.core.analysis.filter.TreeParameters;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.comm.request.CaptureSettings;
import com.zendeno.core.comm.request.NameSelection;
import com.zendeno.core.cpu.AnalysisOptions;
import com.zendeno.core.config.calltree.GroupingMode;

import java.util.List;
import java.util.Set;

/**
 * Request for the allocation call tree: whether it is independent of the views' settings,
 * grouping, liveness, the threads left out and the path to start from (null for none), the class
 * names it is limited to, and the depth limit (null for none). The flag and the result kind are
 * set after construction.
 */
public class AllocationRequestParams implements RequestParameters, TreeParameters {
    private final boolean independent;
    private final GroupingMode groupingMode;
    private final LivenessFilter liveness;
    private final Set<Long> excludedThreads;
    private final List<FrameKey> path;
    private final boolean sizeMode;
    private final NameSelection classSelection;
    private final boolean withChildren;
    private final Integer limit;
    private boolean flag;
    private AllocResultKind resultKind = AllocResultKind.TREE;
    private CaptureSettings capture;
    private AnalysisOptions options;

    public AllocationRequestParams(boolean independent, GroupingMode groupingMode, LivenessFilter liveness,
            Set<Long> excludedThreads, List<FrameKey> path, boolean sizeMode, NameSelection classSelection,
            boolean withChildren, Integer limit) {
        this.independent = independent;
        this.groupingMode = groupingMode;
        this.liveness = liveness;
        this.excludedThreads = excludedThreads;
        this.path = path;
        this.sizeMode = sizeMode;
        this.classSelection = classSelection;
        this.withChildren = withChildren;
        this.limit = limit;
    }

    @Override
    public GroupingMode getGroupingMode() {
        return groupingMode;
    }

    public AllocationRequestParams withFlag(boolean flag) {
        this.flag = flag;
        return this;
    }

    public AllocationRequestParams withCapture(CaptureSettings capture) {
        this.capture = capture;
        return this;
    }

    public AllocationRequestParams withOptions(AnalysisOptions options) {
        this.options = options;
        return this;
    }

    public AllocationRequestParams withResultKind(AllocResultKind resultKind) {
        this.resultKind = resultKind;
        return this;
    }
}
