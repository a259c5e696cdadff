package com.zendeno.frontend.analysisview;

import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.ViewHost;
import com.zendeno.frontend.hotspot.HotSpotContext;
import com.zendeno.frontend.views.calltree.CallTreeSource;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * What an analysis is made of: the selected node, the path from the call tree's root to the
 * analysed subtree, the grouping and view filter of the view it comes from.
 */
public class AnalysisViewContext {
    private final DefaultMutableTreeNode root;
    private final ViewOptions options;
    private final List<FrameKey> path;
    private final GroupingMode grouping;
    private final HotSpotContext context;
    private final String viewFilter;

    public AnalysisViewContext(DefaultMutableTreeNode root, ViewOptions options, List<FrameKey> path, GroupingMode grouping, HotSpotContext context, String viewFilter) {
        this.root = root;
        this.options = options;
        this.path = path;
        this.grouping = grouping;
        this.context = context;
        this.viewFilter = viewFilter == null ? "" : viewFilter;
    }

    /**
     * The node selected when the analysis was made.
     */
    public DefaultMutableTreeNode getHotSpotNode() {
        return root;
    }

    public ViewOptions getOptions() {
        return options;
    }

    public GroupingMode getGrouping() {
        return grouping;
    }

    public ViewHost getViewHost() {
        return context.getViewHost();
    }

    /**
     * "" when no view filter is set.
     */
    public String getViewFilter() {
        return viewFilter;
    }

    public boolean hasCpuTimes() {
        return true;
    }

    public boolean isSizeMode() {
        return false;
    }

    /**
     * The node of the source's current tree at the end of the path, or null when the source has
     * no tree or the path is not in it.
     */
    public CallNode resolveRoot(CallTreeSource source) {
        CallNode node = source.getRoot();
        for (int i = 0; node != null && i < path.size(); i++) {
            node = node.findChildByKey(path.get(i));
        }
        return node;
    }
}
