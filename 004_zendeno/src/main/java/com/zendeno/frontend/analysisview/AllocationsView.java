/*
 * Holds the parameters of an allocation analysis view (garbage collector mode, selected allocation
 * class, size mode and result kind) and turns them into an allocation request to the session.
 * fetchData builds the request, stores it in query and keeps the returned allocation tree in
 * currentFrame. copyWith carries both of these into a new instance built from the same parameters
 * with a new root, path and layout. In size mode initTree replaces the tree total with a sum over
 * the top-level nodes, and equals compares the filter parameters on top of the superclass check.
 */
package com.zendeno.frontend.analysisview;

import com.ejt.framework.gui.tree.TreeState;
import com.zendeno.agent.probe.config.ProbeSet;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.data.AllocationUpdateData;
import com.zendeno.core.comm.request.CaptureSettings;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.core.analysis.filter.LivenessFilter;
import com.zendeno.core.comm.request.NameSelection;
import com.zendeno.core.comm.request.alloc.AllocResultKind;
import com.zendeno.core.comm.request.alloc.AllocationRequestParams;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.data.metrics.CountFilter;
import com.zendeno.frontend.data.metrics.MetricFilter;
import com.zendeno.frontend.data.metrics.MetricSource;
import com.zendeno.frontend.ui.view.DetailEntry;
import com.zendeno.frontend.ui.view.NodeContext;
import com.zendeno.frontend.ui.view.columns.ColumnType;
import com.zendeno.frontend.ui.view.format.ColumnFormatter;
import com.zendeno.frontend.views.HotSpotListModelBuilder;
import com.zendeno.frontend.hotspot.HotSpotContext;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.shared.hotspots.parts.HotSpotTree;
import com.zendeno.frontend.views.calltree.hotspot.NodeDetails;
import com.zendeno.frontend.views.calltree.hotspot.NodeModel;
import com.zendeno.frontend.views.memory.alloc.AllocationCellRenderer;
import com.zendeno.frontend.views.memory.alloc.AllocationColumns;
import com.zendeno.frontend.views.memory.alloc.AllocationDetails;
import com.zendeno.frontend.views.memory.alloc.AllocationNode;
import com.zendeno.frontend.views.memory.alloc.AllocationTitles;
import com.zendeno.frontend.views.memory.sections.SectionPanel;
import com.zendeno.frontend.views.memory.sections.ViewSections;
import com.zendeno.settings.ProfilingSettings;
import com.zendeno.settings.metrics.AllocationMetrics;
import com.zendeno.settings.metrics.tree.TreeMetrics;

import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class AllocationsView extends AnalysisViewContext {
    private final LivenessFilter gcMode;
    /**
     * Class whose allocations are requested; null means all classes, as describeAllocationClass
     * reports.
     */
    private final NameSelection allocationClass;
    /**
     * Last request built by fetchData; null until the first fetch unless set through setQuery or
     * copyWith.
     */
    private AllocationRequestParams query;
    /**
     * Allocation tree from the last fetch with a response; a null response leaves the previous
     * value in place.
     */
    private CallNode currentFrame;
    /**
     * Whether values are shown as sizes; isSizeOnly returns its negation, and initTree recomputes
     * the total only when it is set.
     */
    private final boolean sizeMode;
    /**
     * Result kind applied to every request through withResultKind.
     */
    private final AllocResultKind sampler;

    public AllocationsView(DefaultMutableTreeNode root, ViewOptions options, List<FrameKey> path, GroupingMode grouping, LivenessFilter gcMode, NameSelection allocationClass, boolean sizeMode, TreeState layout, CaptureSettings capture, HotSpotContext context, ProbeSet probes, String viewFilter, NodeContext nodeContext, AllocResultKind sampler) {
        super(root, options, path, grouping, layout, capture, context, probes, viewFilter, nodeContext);
        this.gcMode = gcMode;
        this.allocationClass = allocationClass;
        this.sizeMode = sizeMode;
        this.sampler = sampler;
    }

    public AllocationRequestParams getQuery() {
        return query;
    }

    public void setQuery(AllocationRequestParams query) {
        this.query = query;
    }

    public CallNode getCurrentFrame() {
        return currentFrame;
    }

    protected void setCurrentFrame(CallNode currentFrame) {
        this.currentFrame = currentFrame;
    }

    public NameSelection getAllocationClass() {
        return allocationClass;
    }

    @Override
    public String getTitle() {
        return "Allocations";
    }

    @Override
    public String getShortName() {
        return "alloc.";
    }

    @Override
    public boolean hasCpuTimes() {
        return false;
    }

    @Override
    public boolean isSizeMode() {
        return sizeMode;
    }

    @Override
    public ColumnType getDefaultColumn() {
        return ColumnType.SIZE;
    }

    @Override
    public ColumnFormatter getFormatter() {
        return AllocationColumns.FORMATTER;
    }

    @Override
    public NodeDetails createDetails(HotSpotNode node) {
        // The anonymous subclass ties the details' size mode to this view's flag and makes every
        // details node expandable.
        return new AllocationDetails(node, null, (TreeMetrics) node.getDataSource().getMetrics()) {
            @Override
            protected boolean isSizeMode() {
                return AllocationsView.this.sizeMode;
            }

            @Override
            protected boolean isExpandable() {
                return true;
            }
        };
    }

    public AllocationsView copyWith(DefaultMutableTreeNode root, List<FrameKey> path, TreeState layout) {
        // Passes the same option, filter and context objects to the new instance, so the copy
        // differs only in root, path and layout. query and currentFrame are set afterwards because
        // the constructor does not take them.
        AllocationsView view = new AllocationsView(root, getOptions(), path, getGrouping(), gcMode, allocationClass, sizeMode, layout, getCapture(), getContext(), getProbes(), getViewFilter(), getNodeContext(), sampler);
        view.setQuery(query);
        view.setCurrentFrame(currentFrame);
        return view;
    }

    @Override
    public void addDetails(List<DetailEntry> entries) {
        // The gc mode entry comes first, then the class entry, then whatever the superclass adds.
        entries.add(new DetailEntry("Garbage collector mode", gcMode.getMode()));
        entries.add(new DetailEntry("Allocations of", describeAllocationClass()));
        super.addDetails(entries);
    }

    private String describeAllocationClass() {
        return allocationClass == null ? "All classes" : allocationClass.toString();
    }

    @Override
    public void initTree(HotSpotTree tree) {
        super.initTree(tree);
        // Sums the size value of the topmost HotSpotNodes only, since a node's value already
        // includes its children. A node of 100 with children of 60 and 40 adds 100 to the total.
        // Without size mode the tree total is left as the superclass set it.
        if (sizeMode) {
            long total = 0;
            Enumeration it = ((DefaultMutableTreeNode) tree.getRoot()).depthFirstEnumeration();
            while (it.hasMoreElements()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) it.nextElement();
                // A HotSpotNode counts as topmost when its parent is the plain root or any other
                // non-HotSpotNode; a null parent also passes this test.
                if (node instanceof HotSpotNode && !(node.getParent() instanceof HotSpotNode)) {
                    HotSpotNode hotSpotNode = (HotSpotNode) node;
                    total += hotSpotNode.getSizeValue();
                }
            }
            tree.setTotal(total);
        }
    }

    @Override
    public boolean isSizeOnly() {
        return !sizeMode;
    }

    @Override
    public void addSections(List<AnalysisView> sections, ViewSections viewSections, AnalysisView current) {
        // The section panel is added ahead of the superclass's sections, so it comes first in the
        // list.
        sections.add(new SectionPanel(viewSections, false));
        super.addSections(sections, viewSections, current);
    }

    @Override
    public void onOpen(FrontendController controller) {
        super.onOpen(controller);
        // After the superclass handling, the hot spot list model is rebuilt with both flags set
        // and then the call tree source is refreshed.
        controller.getViewManager().getView(HotSpotListModelBuilder.class).rebuild(true, true);
        controller.getCallTreeSource().refresh();
    }

    public String describeFor(FrontendController controller) {
        // Compact settings get a title built from the gc mode and the class description; otherwise
        // the description from the hot spot list model builder's settings is used.
        if (controller.getSettings().isCompact()) {
            return AllocationTitles.format(gcMode, describeAllocationClass(), true, controller);
        } else {
            return controller.getViewManager().getView(HotSpotListModelBuilder.class).getSettings().getDescription();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AllocationsView)) return false;
        if (!super.equals(o)) return false;

        AllocationsView that = (AllocationsView) o;

        // Only sizeMode, gcMode and allocationClass are compared here; query, currentFrame and
        // sampler take no part. gcMode is compared by reference, and a null allocationClass equals
        // only another null.
        if (sizeMode != that.sizeMode) return false;
        if (gcMode != that.gcMode) return false;
        if (allocationClass != null ? !allocationClass.equals(that.allocationClass) : that.allocationClass != null)
            return false;

        return true;
    }

    @Override
    public CallNode fetchData(SessionController controller) {
        // The new params are passed through prepare for capture and display options before the
        // flag and result kind are applied. The value stored in query is the one returned by the
        // final withResultKind call.
        query = prepare(new AllocationRequestParams(
                false,
                getGrouping(),
                gcMode,
                null,
                null,
                false,
                allocationClass,
                true,
                getLimit())).withFlag(true).withResultKind(sampler);
        AllocationUpdateData result = controller.requestTyped(CommandType.ALLOCATION_UPDATE, query, AllocationUpdateData.class);
        // A null response yields null without touching currentFrame.
        if (result != null) {
            currentFrame = result.getAllocationTree();
            return currentFrame;
        }
        return null;
    }

    private AllocationRequestParams prepare(AllocationRequestParams query) {
        // The return values of withCapture and withOptions are discarded, and the argument itself
        // is returned for chaining.
        query.withCapture(getCapture());
        query.withOptions(getDisplaySettings().getOptions());
        return query;
    }

    @Override
    public AllocationMetrics selectMetrics(ProfilingSettings settings, boolean bySize) {
        // The same bySize flag also drives createSource and getUnitName: true selects sizes, false
        // selects counts.
        return bySize ? settings.getSizeMetrics() : settings.getCountMetrics();
    }

    @Override
    public MetricSource createSource(FrontendController controller, boolean bySize) {
        // Sizes use a MetricFilter; counts use a CountFilter created with false.
        return bySize ? new MetricFilter(controller) : new CountFilter(controller, false);
    }

    @Override
    public TreeCellRenderer createCellRenderer(NodeModel model) {
        return new AllocationCellRenderer(model);
    }

    @Override
    public String getUnitName(boolean bySize) {
        return bySize ? "allocations" : "allocation count";
    }

    @Override
    public boolean supportsCounts() {
        return true;
    }

    @Override
    public HotSpotNode createNodeAllocation(CallNode node, HotSpotTree tree, boolean flag) {
        // The flag is ignored; every node becomes an AllocationNode bound to the given tree.
        return new AllocationNode(node, tree);
    }

    @Override
    public AnalysisViewContext createCopy(DefaultMutableTreeNode root, List path, TreeState layout) {
        return copyWith(root, path, layout);
    }
}
