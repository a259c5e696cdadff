/*
 * Call tree view context for data recorded without CPU times. Its names, icons, depth limit,
 * sampling and probe info come from a ViewSettings object. When counts are not shown it runs in
 * what its code calls CPU mode: bindNode takes the probe filter from the bound node data and loads
 * it, and createNodeData builds a ViewDataSource limited to the settings' depth. Otherwise both
 * defer to the superclass. fetchData asks the session for a payload call tree with the current
 * grouping, excluded threads, thread status and sampling.
 */
package com.zendeno.frontend.analysisview;

import com.ejt.framework.gui.tree.TreeState;
import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.agent.probe.config.ProbeFilter;
import com.zendeno.agent.probe.config.ProbeSet;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.data.PayloadTreeUpdateData;
import com.zendeno.core.comm.request.CallTreeRequest;
import com.zendeno.core.comm.request.CaptureSettings;
import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.ui.view.NodeContext;
import com.zendeno.frontend.ui.view.NodeData;
import com.zendeno.frontend.ui.view.nodes.NodeDataHelper;
import com.zendeno.frontend.views.calltree.ViewDataSource;
import com.zendeno.frontend.hotspot.HotSpotContext;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotSource;
import com.zendeno.frontend.views.shared.hotspots.parts.HotSpotTree;
import com.zendeno.frontend.views.calltree.hotspot.NodeDetails;
import com.zendeno.frontend.views.calltree.render.NodeRenderer;
import com.zendeno.frontend.views.calltree.results.ResultView;
import com.zendeno.frontend.views.cpu.CpuViewPanel;
import com.zendeno.frontend.views.cpu.ExtraSource;
import com.zendeno.frontend.views.calltree.hotspot.toolbar.ViewSettings;
import com.zendeno.frontend.views.cpu.events.CpuDataListener;
import com.zendeno.frontend.views.cpu.tree.CallTreeCellRenderer;
import com.zendeno.frontend.views.cpu.tree.CpuDetailsRenderer;
import com.zendeno.settings.ExtraMetrics;
import com.zendeno.settings.metrics.tree.CallTreeMetrics;

import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class NoCpuCallTreeView extends CallTreeViewContext {
    /**
     * Source of sampling, depth, probe info, names and icons; copyWith passes the same object on.
     */
    private ViewSettings settings;
    /**
     * Set by bindNode in CPU mode and cleared otherwise; while non-null it decides acceptsProbe
     * instead of the superclass.
     */
    private ProbeFilter probeFilter;

    public NoCpuCallTreeView(DefaultMutableTreeNode root, ViewOptions options, ViewSettings settings, List<FrameKey> path, GroupingMode grouping, Set<Long> excludedThreads, CoreThreadStatus threadStatus, Object payload, TreeState layout, CaptureSettings capture, HotSpotContext context, ProbeSet probes, String viewFilter, NodeContext nodeContext) {
        super(root, options, path, grouping, excludedThreads, threadStatus, payload, layout, capture, context, probes, viewFilter, nodeContext);
        this.settings = settings;
    }

    public ViewSettings getSettings() {
        return settings;
    }

    @Override
    public CallNode fetchData(SessionController controller) {
        GroupingMode grouping = getGrouping();
        Set<Long> excludedThreads = getExcludedIds();
        CoreThreadStatus threadStatus = getThreadStatus();
        // The limit and the final true come from this view; probes are added to the request before
        // buildRequest receives it.
        CallTreeRequest request = new CallTreeRequest(grouping, excludedThreads, threadStatus, settings.getSampling(), getLimit(), true);
        request.withProbes(getProbes());
        PayloadTreeUpdateData result = controller.requestTyped(CommandType.PAYLOAD_CALLTREE_UPDATE, buildRequest(request), PayloadTreeUpdateData.class);
        // No tree is stored here; the caller gets the stack tree, or null when there is no
        // response.
        if (result != null) {
            return result.getCallStackTree();
        }
        return null;
    }

    @Override
    public boolean supportsCounts() {
        return false;
    }

    @Override
    protected NodeRenderer createRenderer(CallNode root, HotSpotTree tree) {
        return new CallTreeCellRenderer(root, tree);
    }

    @Override
    public void bindNode(NodeData model) {
        super.bindNode(model);
        // The superclass binds first. The cast assumes the model is a ViewDataSource, which is
        // what createNodeData returns in this mode.
        if (isCpuMode()) {
            probeFilter = NodeDataHelper.resolve(model).getProbeFilter();
            ((ViewDataSource) model).load();
        } else {
            // Clearing the filter outside CPU mode makes acceptsProbe fall back to the superclass.
            probeFilter = null;
        }
    }

    @Override
    public NodeDetails createDetails(HotSpotNode node) {
        // Details are timed according to isTimed, and the anonymous subclass makes a node
        // expandable only while it has no CPU data.
        return new CpuDetailsRenderer(node, null, (CallTreeMetrics) node.getDataSource().getMetrics(), isTimed()) {
            @Override
            protected boolean isExpandable() {
                return !hasCpuData();
            }
        };
    }

    @Override
    public boolean hasCpuTimes() {
        return false;
    }

    @Override
    public void onAttach(FrontendController controller) {
        super.onAttach(controller);
        // Assumes the active view's panel is a CpuViewPanel, and subscribes CpuDataListener on its
        // data set's channel after the superclass has attached.
        CpuViewPanel cpuPanel = (CpuViewPanel) controller.getViewManager().getActive().getPanel();
        cpuPanel.getDataSet().getChannel().subscribe(CpuDataListener.class);
    }

    @Override
    public String localizeName(String name) {
        return settings.localize(name);
    }

    @Override
    public Icon iconFor(String name) {
        return settings.iconFor(name);
    }

    @Override
    public NodeData createNodeData(ResultView<?, ?> view) {
        if (!isCpuMode()) {
            return super.createNodeData(view);
        } else {
            // The limit keeps the source to the settings' depth; the two boolean flags are fixed.
            ViewDataSource source = new ViewDataSource(view.getData(), true, false);
            source.setLimit(settings.getDepth());
            return source;
        }
    }

    @Override
    public boolean acceptsProbe(String probeId) {
        if (probeFilter != null) {
            return probeFilter.accepts(probeId);
        } else {
            return super.acceptsProbe(probeId);
        }
    }

    @Override
    public boolean hasProbeFilter() {
        // A filter that is present but empty counts as no filter here, although acceptsProbe still
        // consults it.
        return probeFilter != null && !probeFilter.isEmpty();
    }

    @Override
    public String getSuffix() {
        return "without CPU recording";
    }

    @Override
    public ExtraMetrics fetchExtra(HotSpotSource model) {
        // Extra metrics from the settings are used only when the superclass has none and the
        // settings implement ExtraSource; otherwise the superclass value, possibly null, is
        // returned.
        ExtraMetrics metrics = super.fetchExtra(model);
        if (metrics == null && settings instanceof ExtraSource) {
            return ((ExtraSource) settings).getExtra();
        } else {
            return metrics;
        }
    }

    @Override
    public boolean isTimed() {
        // Probe info takes precedence when present, and an untimed probe makes the view untimed.
        // Without probe info the superclass decides.
        ProbeInfo info = settings.getProbeInfo();
        if (info != null) {
            return !info.isUntimed();
        }
        return super.isTimed();
    }

    public NoCpuCallTreeView copyWith(DefaultMutableTreeNode root, List<FrameKey> path, TreeState layout) {
        // All other parameters, the settings object included, are passed on as the same
        // references.
        return new NoCpuCallTreeView(root, getOptions(), getSettings(), path, getGrouping(), getExcludedIds(), getThreadStatus(), getPayload(), layout, getCapture(), getContext(), getProbes(), getViewFilter(), getNodeContext());
    }

    private boolean isCpuMode() {
        // For example, options with showCounts false put the view in CPU mode.
        return !getOptions().isShowCounts();
    }

    @Override
    public CallTreeViewContext createTreeCopy(DefaultMutableTreeNode root, List path, TreeState layout) {
        return copyWith(root, path, layout);
    }

    @Override
    public AnalysisViewContext createCopy(DefaultMutableTreeNode root, List path, TreeState layout) {
        return copyWith(root, path, layout);
    }
}
