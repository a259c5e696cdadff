package com.zendeno.core.command.tree;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.analysis.filter.TreeParameters;
import com.zendeno.core.calltree2.ClassFilter;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.config.calltree.GroupingMode;

import java.util.List;
import java.util.Set;

/**
 * Request for a CPU call tree that does not depend on the views' settings, as the call graph uses
 * it: the methods to start from (null for all), grouping, thread status, and the frames that are
 * removed.
 */
public class CpuTreeRequest implements RequestParameters, TreeParameters {
    private final Set<Long> rootIds;
    private final GroupingMode groupingMode;
    private final CoreThreadStatus threadStatus;
    private final List<FrameKey> removedFrames;
    private ClassFilter classFilter;
    private List<FrameKey> removalSettings;

    public CpuTreeRequest(Set<Long> rootIds, GroupingMode groupingMode, CoreThreadStatus threadStatus, List<FrameKey> removedFrames) {
        this.rootIds = rootIds;
        this.groupingMode = groupingMode;
        this.threadStatus = threadStatus;
        this.removedFrames = removedFrames;
    }

    public Set<Long> getRootIds() {
        return rootIds;
    }

    @Override
    public GroupingMode getGroupingMode() {
        return groupingMode;
    }

    public CoreThreadStatus getThreadStatus() {
        return threadStatus;
    }

    public List<FrameKey> getRemovedFrames() {
        return removalSettings != null ? removalSettings : removedFrames;
    }

    public ClassFilter getClassFilter() {
        return classFilter;
    }

    public CpuTreeRequest setClassFilter(ClassFilter classFilter) {
        this.classFilter = classFilter;
        return this;
    }

    public void setRemovalSettings(List<FrameKey> removalSettings) {
        this.removalSettings = removalSettings;
    }
}
