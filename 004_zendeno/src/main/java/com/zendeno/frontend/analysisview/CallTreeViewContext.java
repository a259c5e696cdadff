package com.zendeno.frontend.analysisview;

import com.ejt.framework.gui.tree.TreeState;
import com.zendeno.agent.probe.config.ProbeSet;
import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.comm.request.CallTreeRequest;
import com.zendeno.core.comm.request.CaptureSettings;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.hotspot.HotSpotContext;
import com.zendeno.frontend.ui.view.NodeContext;
import com.zendeno.frontend.ui.view.NodeData;
import com.zendeno.frontend.views.calltree.ViewDataSource;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotSource;
import com.zendeno.frontend.views.calltree.render.NodeRenderer;
import com.zendeno.frontend.views.calltree.results.ResultView;
import com.zendeno.frontend.views.shared.hotspots.parts.HotSpotTree;
import com.zendeno.settings.ExtraMetrics;

import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The context of a call tree view whose tree the agent sends on request: the threads it leaves
 * out, their status and the payload it shows, and the node data the view is bound to.
 */
public abstract class CallTreeViewContext extends AnalysisViewContext {
    private final Set<Long> excludedIds;
    private final CoreThreadStatus threadStatus;
    private final Object payload;

    public CallTreeViewContext(DefaultMutableTreeNode root, ViewOptions options, List<FrameKey> path, GroupingMode grouping, Set<Long> excludedIds, CoreThreadStatus threadStatus, Object payload, TreeState layout, CaptureSettings capture, HotSpotContext context, ProbeSet probes, String viewFilter, NodeContext nodeContext) {
        super(root, options, path, grouping, layout, capture, context, probes, viewFilter, nodeContext);
        this.excludedIds = excludedIds;
        this.threadStatus = threadStatus;
        this.payload = payload;
    }

    /**
     * @return the threads left out, null for none
     */
    public Set<Long> getExcludedIds() {
        return excludedIds;
    }

    public CoreThreadStatus getThreadStatus() {
        return threadStatus;
    }

    public Object getPayload() {
        return payload;
    }

    /**
     * @return the request as the view sends it
     */
    protected CallTreeRequest buildRequest(CallTreeRequest request) {
        return request;
    }

    protected abstract NodeRenderer createRenderer(CallNode root, HotSpotTree tree);

    public abstract CallTreeViewContext createTreeCopy(DefaultMutableTreeNode root, List path, TreeState layout);

    /**
     * Binds the view to the data its nodes are made of.
     */
    public void bindNode(NodeData model) {
    }

    /**
     * @return the data made for the nodes of the view's result
     */
    public NodeData createNodeData(ResultView<?, ?> view) {
        return new ViewDataSource(view.getData(), hasCpuTimes(), true);
    }

    public String localizeName(String name) {
        return name;
    }

    public Icon iconFor(String name) {
        return null;
    }

    /**
     * @return whether the view shows the probe; without a filter it shows all
     */
    public boolean acceptsProbe(String probeId) {
        return true;
    }

    public boolean hasProbeFilter() {
        return false;
    }

    /**
     * @return what the view's title adds to the tree's name
     */
    public String getSuffix() {
        return "";
    }

    /**
     * @return the metrics shown beside the view's own, null for none
     */
    public ExtraMetrics fetchExtra(HotSpotSource model) {
        return null;
    }

    /**
     * @return whether the tree's values are times
     */
    public boolean isTimed() {
        return hasCpuTimes();
    }
}
