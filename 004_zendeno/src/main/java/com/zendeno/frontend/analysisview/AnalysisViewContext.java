package com.zendeno.frontend.analysisview;

import com.ejt.framework.gui.tree.TreeState;
import com.zendeno.agent.probe.config.ProbeSet;
import com.zendeno.config.AnalysisSettings;
import com.zendeno.config.GlobalConfig;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.comm.request.CaptureSettings;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.ViewHost;
import com.zendeno.frontend.data.metrics.MetricFilter;
import com.zendeno.frontend.data.metrics.MetricSource;
import com.zendeno.frontend.hotspot.HotSpotContext;
import com.zendeno.frontend.ui.view.DetailEntry;
import com.zendeno.frontend.ui.view.NodeContext;
import com.zendeno.frontend.ui.view.columns.ColumnType;
import com.zendeno.frontend.ui.view.format.ColumnFormatter;
import com.zendeno.frontend.views.calltree.CallTreeSource;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.calltree.hotspot.NodeDetails;
import com.zendeno.frontend.views.calltree.hotspot.NodeModel;
import com.zendeno.frontend.views.calltree.render.NodeRenderer;
import com.zendeno.frontend.views.memory.sections.ViewSections;
import com.zendeno.frontend.views.shared.hotspots.parts.HotSpotTree;
import com.zendeno.settings.ProfilingSettings;
import com.zendeno.settings.metrics.tree.CallTreeMetrics;
import com.zendeno.settings.metrics.tree.TreeMetrics;

import java.util.List;
import java.util.Objects;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * What an analysis is made of: the selected node, the path from the call tree's root to the
 * analysed subtree, the grouping and view filter of the view it comes from. This class stands for
 * the CPU call tree; its subclasses for views of other data, which they fetch from the agent once
 * the context is attached to a window.
 */
public class AnalysisViewContext {
    private final DefaultMutableTreeNode root;
    private final ViewOptions options;
    private final List<FrameKey> path;
    private final GroupingMode grouping;
    private final TreeState layout;
    private final CaptureSettings capture;
    private final HotSpotContext context;
    private final ProbeSet probes;
    private final String viewFilter;
    private final NodeContext nodeContext;
    private SessionController session;

    public AnalysisViewContext(DefaultMutableTreeNode root, ViewOptions options, List<FrameKey> path, GroupingMode grouping, HotSpotContext context, String viewFilter) {
        this(root, options, path, grouping, null, null, context, null, viewFilter, null);
    }

    public AnalysisViewContext(DefaultMutableTreeNode root, ViewOptions options, List<FrameKey> path, GroupingMode grouping, TreeState layout, CaptureSettings capture, HotSpotContext context, ProbeSet probes, String viewFilter, NodeContext nodeContext) {
        this.root = root;
        this.options = options;
        this.path = path;
        this.grouping = grouping;
        this.layout = layout;
        this.capture = capture;
        this.context = context;
        this.probes = probes;
        this.viewFilter = viewFilter == null ? "" : viewFilter;
        this.nodeContext = nodeContext;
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

    public TreeState getLayout() {
        return layout;
    }

    public CaptureSettings getCapture() {
        return capture;
    }

    public HotSpotContext getContext() {
        return context;
    }

    public ProbeSet getProbes() {
        return probes;
    }

    public NodeContext getNodeContext() {
        return nodeContext;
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

    /**
     * @return the depth that trees are fetched to, null for all of it
     */
    public Integer getLimit() {
        return null;
    }

    /**
     * @return the settings that the agent's data is shown with
     */
    public AnalysisSettings getDisplaySettings() {
        return GlobalConfig.getInstance().getAnalysisSettings();
    }

    public String getTitle() {
        return "Call Tree";
    }

    public String getShortName() {
        return "calls";
    }

    public boolean hasCpuTimes() {
        return true;
    }

    public boolean isSizeMode() {
        return false;
    }

    /**
     * @return whether the view shows its values only, with no counts
     */
    public boolean isSizeOnly() {
        return false;
    }

    public boolean supportsCounts() {
        return true;
    }

    public String getUnitName(boolean bySize) {
        return "time";
    }

    public ColumnType getDefaultColumn() {
        return ColumnType.TIME;
    }

    public ColumnFormatter getFormatter() {
        return ColumnFormatter.TIME;
    }

    public TreeMetrics selectMetrics(ProfilingSettings settings, boolean bySize) {
        return new CallTreeMetrics();
    }

    public MetricSource createSource(FrontendController controller, boolean bySize) {
        return new MetricFilter(controller);
    }

    public NodeDetails createDetails(HotSpotNode node) {
        return new NodeDetails(node, null, node.getDataSource() == null ? null : node.getDataSource().getMetrics());
    }

    public void addDetails(List<DetailEntry> entries) {
        entries.add(new DetailEntry("Aggregation level", grouping.toString()));
        if (!viewFilter.isEmpty()) {
            entries.add(new DetailEntry("View filter", viewFilter));
        }
    }

    /**
     * Adds the analyses that the view of this context offers.
     */
    public void addSections(List<AnalysisView> sections, ViewSections viewSections, AnalysisView current) {
        if (current != null) {
            sections.add(current);
        }
    }

    public TreeCellRenderer createCellRenderer(NodeModel model) {
        return new NodeRenderer(model);
    }

    public HotSpotNode createNodeAllocation(CallNode node, HotSpotTree tree, boolean flag) {
        return new HotSpotNode(node, tree);
    }

    /**
     * Sets the tree's total, which percentages are of, to the sum of its top-level values.
     */
    public void initTree(HotSpotTree tree) {
        long total = 0;
        DefaultMutableTreeNode treeRoot = tree.getRoot();
        for (int i = 0; i < treeRoot.getChildCount(); i++) {
            if (treeRoot.getChildAt(i) instanceof HotSpotNode) {
                total += ((HotSpotNode) treeRoot.getChildAt(i)).getCallNode().getValue();
            }
        }
        tree.setTotal(total);
    }

    public AnalysisViewContext createCopy(DefaultMutableTreeNode root, List path, TreeState layout) {
        return new AnalysisViewContext(root, options, path, grouping, layout, capture, context, probes, viewFilter, nodeContext);
    }

    /**
     * Attaches the context to a window: its data comes from the window's session from now on.
     */
    public void onAttach(FrontendController controller) {
        session = controller.getSessionController();
    }

    /**
     * The context's view is opened in a window.
     */
    public void onOpen(FrontendController controller) {
        onAttach(controller);
    }

    /**
     * @return the tree of the context's view: here the session's call tree
     */
    public CallNode fetchData(SessionController controller) {
        return controller.getFrame().getCallTreeSource().getRoot();
    }

    /**
     * The node at the end of the path in the tree of the context's view, or null when there is no
     * tree or the path is not in it. Before the context is attached to a window, the tree is the
     * source's current one.
     */
    public CallNode resolveRoot(CallTreeSource source) {
        CallNode node = session == null ? source.getRoot() : fetchData(session);
        for (int i = 0; node != null && i < path.size(); i++) {
            node = node.findChildByKey(path.get(i));
        }
        return node;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        AnalysisViewContext that = (AnalysisViewContext) o;
        return path.equals(that.path) && grouping == that.grouping && viewFilter.equals(that.viewFilter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, grouping, viewFilter);
    }
}
