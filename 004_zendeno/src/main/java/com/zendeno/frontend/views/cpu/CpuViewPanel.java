/*
 * Hosts a call tree in the first tab of a tabbed pane and opens analysis results as further tabs.
 * refresh builds a context for the panel's mode, fetches that context's call tree from the
 * session, copies it into HotSpotNodes and installs the context's renderer. The outgoing-calls and
 * collapse-recursion actions read the selected node through getSelectedNode and are enabled only
 * while a HotSpotNode is selected. Which context class is used depends on the allocations flag and
 * on whether CPU data is recorded; createAnalysis also attaches its context to the frontend.
 * restore brings back the tree tab and reselects a node of the current tree.
 */
package com.zendeno.frontend.views.cpu;

import com.ejt.framework.gui.ApplicationFrame;
import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.analysis.filter.LivenessFilter;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.comm.request.alloc.AllocResultKind;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.ViewHost;
import com.zendeno.frontend.analysisview.AllocationsView;
import com.zendeno.frontend.analysisview.AnalysisView;
import com.zendeno.frontend.analysisview.AnalysisViewContext;
import com.zendeno.frontend.analysisview.CalculateOutgoingCallsAction;
import com.zendeno.frontend.analysisview.CollapseRecursionsAction;
import com.zendeno.frontend.analysisview.NoCpuCallTreeView;
import com.zendeno.frontend.analysisview.ViewOptions;
import com.zendeno.frontend.common.view.ResultView;
import com.zendeno.frontend.data.CpuManager;
import com.zendeno.frontend.hotspot.HotSpotContext;
import com.zendeno.frontend.views.ResultPanel;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.calltree.hotspot.NodeModel;
import com.zendeno.frontend.views.calltree.hotspot.toolbar.HotSpotActions;
import com.zendeno.frontend.views.calltree.hotspot.toolbar.ViewSettings;
import com.zendeno.frontend.views.shared.analysis.AnalysisHost;
import com.zendeno.frontend.views.shared.hotspots.parts.HotSpotTree;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The call tree of the CPU view, or of the allocation view. Its selected node is analysed by the
 * outgoing calls and collapsed recursion analyses, whose results open as tabs beside the tree.
 */
public class CpuViewPanel extends JPanel implements AnalysisHost, HotSpotContext, NodeModel {
    private final FrontendController frontend;
    private final boolean allocations;
    /**
     * The tree panel is added first, so it is tab 0, which restore selects.
     */
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * Starts with an empty hidden root; each refresh installs a new root.
     */
    private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
    private final AnalysisView outgoingCalls = new CalculateOutgoingCallsAction();
    private final AnalysisView collapseRecursions = new CollapseRecursionsAction();
    private final HotSpotActions actions;
    /**
     * Handed to each context when it is made, so setViewFilter affects only later refreshes and
     * analyses.
     */
    private String viewFilter = "";

    public CpuViewPanel(FrontendController frontend) {
        this(frontend, false);
    }

    /**
     * @param allocations whether the panel shows the allocation call tree
     */
    public CpuViewPanel(FrontendController frontend, boolean allocations) {
        super(new BorderLayout());
        this.frontend = frontend;
        this.allocations = allocations;
        // Both actions get this panel as their AnalysisHost before they can be triggered.
        outgoingCalls.setHost(this);
        collapseRecursions.setHost(this);
        // With no selection the supplier yields false and both actions are disabled; the immediate
        // refresh sets that starting state.
        actions = new HotSpotActions(() -> getSelectedNode() != null, outgoingCalls, collapseRecursions);
        actions.refresh();
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Every selection change re-evaluates the supplier for both actions.
        tree.addTreeSelectionListener(e -> actions.refresh());
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(new JButton(outgoingCalls));
        toolBar.add(new JButton(collapseRecursions));
        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.add(toolBar, BorderLayout.NORTH);
        treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
        tabs.addTab(allocations ? "Allocation Call Tree" : "Call Tree", treePanel);
        add(tabs, BorderLayout.CENTER);
        // Binds each accelerator in the tree's focused input map, linking key and action through
        // the action's name, so the keys work while the tree has focus.
        for (Action action : new Action[] {outgoingCalls, collapseRecursions}) {
            tree.getInputMap().put((javax.swing.KeyStroke) action.getValue(Action.ACCELERATOR_KEY), action.getValue(Action.NAME));
            tree.getActionMap().put(action.getValue(Action.NAME), action);
        }
    }

    /**
     * Shows the current call tree of the session, as the context of the panel's data fetches it.
     */
    public void refresh() {
        // A context for the whole tree: null marker and options with no frame keys, and unlike
        // createAnalysis it is not attached to the frontend.
        AnalysisViewContext view = createContext(null, Collections.<FrameKey>emptyList(), null);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        // The same HotSpotTree is handed to every node creation and then to initTree, so the
        // context sees all nodes of this refresh.
        HotSpotTree hotSpots = new HotSpotTree(root, view.selectMetrics(frontend.getSettings(), view.isSizeMode()));
        CallNode callTree = view.fetchData(frontend.getSessionController());
        // With no data the new root stays empty and the tree shows no rows.
        if (callTree != null) {
            addChildren(root, callTree, view, hotSpots);
        }
        view.initTree(hotSpots);
        // The renderer is replaced each time because it comes from the new context.
        tree.setCellRenderer(view.createCellRenderer(this));
        ((DefaultTreeModel) tree.getModel()).setRoot(root);
        // The old nodes are gone, so the actions are evaluated again against the current
        // selection.
        actions.refresh();
    }

    /**
     * Copies the call tree depth first in iterator order; the context makes each node, so node
     * type and values follow the chosen context.
     */
    private static void addChildren(DefaultMutableTreeNode parent, CallNode node, AnalysisViewContext view, HotSpotTree hotSpots) {
        Iterator<CallNode> children = node.childIterator();
        while (children.hasNext()) {
            CallNode child = children.next();
            HotSpotNode treeNode = view.createNodeAllocation(child, hotSpots, false);
            parent.add(treeNode);
            addChildren(treeNode, child, view, hotSpots);
        }
    }

    /**
     * @return the CPU data of the panel's session
     */
    public CpuManager getDataSet() {
        return frontend.getCpuManager();
    }

    public JTree getTree() {
        return tree;
    }

    public JTabbedPane getTabs() {
        return tabs;
    }

    public AnalysisView getOutgoingCallsAction() {
        return outgoingCalls;
    }

    public void setViewFilter(String viewFilter) {
        this.viewFilter = viewFilter;
    }

    /**
     * The context of the panel's data, attached to the window: the session's call tree, its
     * recorded allocations, or while no CPU data is recorded the call tree of a probe's payloads.
     */
    @Override
    public AnalysisViewContext createAnalysis(DefaultMutableTreeNode selectedMarker, List<FrameKey> frameKeys, ViewOptions options) {
        // Contexts handed out for analyses are attached to the frontend, which refresh does not
        // do.
        AnalysisViewContext context = createContext(selectedMarker, frameKeys, options);
        context.onAttach(frontend);
        return context;
    }

    private AnalysisViewContext createContext(DefaultMutableTreeNode selectedMarker, List<FrameKey> frameKeys, ViewOptions options) {
        // Example: allocations true gives an AllocationsView; otherwise a connected session
        // without CPU data gives a NoCpuCallTreeView over the first payload probe, possibly null,
        // and a disconnected session or one with data gives a plain AnalysisViewContext.
        return allocations
                ? new AllocationsView(selectedMarker, options, frameKeys, getGroupingMode(), LivenessFilter.ALL, null, true, null, null, this, null, viewFilter, null, AllocResultKind.TREE)
                : frontend.getSessionController().isConnected() && !getDataSet().hasData()
                ? new NoCpuCallTreeView(selectedMarker, options, new ViewSettings(getPayloadProbe()), frameKeys, getGroupingMode(), null, CoreThreadStatus.ALL, null, null, null, this, null, viewFilter, null)
                : new AnalysisViewContext(selectedMarker, options, frameKeys, getGroupingMode(), this, viewFilter);
    }

    /**
     * @return the first probe of the session that records payloads, or null
     */
    private ProbeInfo getPayloadProbe() {
        // Returns on the first payload probe in registry order.
        for (ProbeInfo probe : frontend.getViewManager().getProbeRegistry().getProbes()) {
            if (probe.isPayload()) {
                return probe;
            }
        }
        return null;
    }

    @Override
    public ApplicationFrame getFrame() {
        return frontend.getWindow();
    }

    @Override
    public DefaultMutableTreeNode getSelectedNode() {
        TreePath path = tree.getSelectionPath();
        // Only HotSpotNodes count; no selection or any other node type gives null, which disables
        // the actions.
        return path != null && path.getLastPathComponent() instanceof HotSpotNode ? (HotSpotNode) path.getLastPathComponent() : null;
    }

    @Override
    public List<FrameKey> getFrameKeys() {
        return Collections.emptyList();
    }

    @Override
    public void showResult(ResultPanel panel) {
        // Each result becomes a new tab after the tree and is brought to the front.
        tabs.addTab(panel.getTitle(), panel);
        tabs.setSelectedComponent(panel);
    }

    @Override
    public void closeResult(ResultPanel panel) {
        tabs.remove(panel);
    }

    @Override
    public void restore(DefaultMutableTreeNode node) {
        // Switches to the tree tab first, even when the node cannot be selected.
        tabs.setSelectedIndex(0);
        // The node is selected only if it belongs to the tree shown now; nodes of a tree replaced
        // by a later refresh are ignored.
        if (node != null && node.getRoot() == tree.getModel().getRoot()) {
            TreePath path = new TreePath(node.getPath());
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
    }

    @Override
    public ViewHost getViewHost() {
        return frontend.getViewHost();
    }

    @Override
    public GroupingMode getGroupingMode() {
        // Method grouping is used both for the contexts made here and for labels rendered through
        // this panel as NodeModel.
        return GroupingMode.METHOD;
    }

    @Override
    public ResultView<?> getView() {
        return null;
    }

    @Override
    public HotSpotActions getActions() {
        // The same instance that the constructor, refresh and the selection listener update.
        return actions;
    }
}
