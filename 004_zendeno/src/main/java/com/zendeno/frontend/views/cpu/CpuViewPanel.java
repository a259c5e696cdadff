package com.zendeno.frontend.views.cpu;

import com.ejt.framework.gui.ApplicationFrame;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.ViewHost;
import com.zendeno.frontend.analysisview.AnalysisView;
import com.zendeno.frontend.analysisview.AnalysisViewContext;
import com.zendeno.frontend.analysisview.CalculateOutgoingCallsAction;
import com.zendeno.frontend.analysisview.CollapseRecursionsAction;
import com.zendeno.frontend.analysisview.ViewOptions;
import com.zendeno.frontend.common.view.NodeLabelWriter;
import com.zendeno.frontend.common.view.ResultView;
import com.zendeno.frontend.hotspot.HotSpotContext;
import com.zendeno.frontend.views.ResultPanel;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.calltree.hotspot.toolbar.HotSpotActions;
import com.zendeno.frontend.views.shared.analysis.AnalysisHost;

import java.awt.BorderLayout;
import java.awt.Component;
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
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The call tree of the CPU view. Its selected node is analysed by the outgoing calls and collapsed
 * recursion analyses, whose results open as tabs beside the tree.
 */
public class CpuViewPanel extends JPanel implements AnalysisHost, HotSpotContext {
    private final FrontendController frontend;
    private final JTabbedPane tabs = new JTabbedPane();
    private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
    private final AnalysisView outgoingCalls = new CalculateOutgoingCallsAction();
    private final AnalysisView collapseRecursions = new CollapseRecursionsAction();
    private final HotSpotActions actions;
    private String viewFilter = "";

    public CpuViewPanel(FrontendController frontend) {
        super(new BorderLayout());
        this.frontend = frontend;
        outgoingCalls.setHost(this);
        collapseRecursions.setHost(this);
        actions = new HotSpotActions(() -> getSelectedNode() != null, outgoingCalls, collapseRecursions);
        actions.refresh();
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new NodeRenderer());
        tree.addTreeSelectionListener(e -> actions.refresh());
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(new JButton(outgoingCalls));
        toolBar.add(new JButton(collapseRecursions));
        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.add(toolBar, BorderLayout.NORTH);
        treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
        tabs.addTab("Call Tree", treePanel);
        add(tabs, BorderLayout.CENTER);
        for (Action action : new Action[] {outgoingCalls, collapseRecursions}) {
            tree.getInputMap().put((javax.swing.KeyStroke) action.getValue(Action.ACCELERATOR_KEY), action.getValue(Action.NAME));
            tree.getActionMap().put(action.getValue(Action.NAME), action);
        }
    }

    /**
     * Shows the current call tree of the session.
     */
    public void refresh() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        CallNode callTree = frontend.getCallTreeSource().getRoot();
        if (callTree != null) {
            addChildren(root, callTree);
        }
        ((DefaultTreeModel) tree.getModel()).setRoot(root);
        actions.refresh();
    }

    private static void addChildren(DefaultMutableTreeNode parent, CallNode node) {
        Iterator<CallNode> children = node.childIterator();
        while (children.hasNext()) {
            CallNode child = children.next();
            HotSpotNode treeNode = new HotSpotNode(child);
            parent.add(treeNode);
            addChildren(treeNode, child);
        }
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

    public AnalysisView getCollapseRecursionsAction() {
        return collapseRecursions;
    }

    public void setViewFilter(String viewFilter) {
        this.viewFilter = viewFilter;
    }

    @Override
    public AnalysisViewContext createAnalysis(DefaultMutableTreeNode selectedMarker, List<FrameKey> frameKeys, ViewOptions options) {
        return new AnalysisViewContext(selectedMarker, options, frameKeys, getGroupingMode(), this, viewFilter);
    }

    @Override
    public ApplicationFrame getFrame() {
        return frontend.getWindow();
    }

    @Override
    public DefaultMutableTreeNode getSelectedNode() {
        TreePath path = tree.getSelectionPath();
        return path != null && path.getLastPathComponent() instanceof HotSpotNode ? (HotSpotNode) path.getLastPathComponent() : null;
    }

    @Override
    public List<FrameKey> getFrameKeys() {
        return Collections.emptyList();
    }

    @Override
    public void showResult(ResultPanel panel) {
        tabs.addTab(panel.getTitle(), panel);
        tabs.setSelectedComponent(panel);
    }

    @Override
    public void closeResult(ResultPanel panel) {
        tabs.remove(panel);
    }

    @Override
    public void restore(DefaultMutableTreeNode node) {
        tabs.setSelectedIndex(0);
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
        return GroupingMode.METHOD;
    }

    @Override
    public ResultView<?> getView() {
        return null;
    }

    @Override
    public HotSpotActions getActions() {
        return actions;
    }

    private class NodeRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Object text = value;
            if (value instanceof HotSpotNode) {
                CallNode node = ((HotSpotNode) value).getCallNode();
                MethodInfo method = getViewHost().getMethodInfos().get(node.getKey());
                StringBuilder label = new StringBuilder();
                if (method == null) {
                    label.append("<unknown method ").append(node.getKey()).append('>');
                } else {
                    NodeLabelWriter.appendLabel(label, method.getClassInfo(), method, -1, getGroupingMode(), false, false, getViewHost());
                }
                text = label.append(" - ").append(node.getValue()).append(" \u00b5s, ").append(node.getCount()).append(" inv.").toString();
            }
            return super.getTreeCellRendererComponent(tree, text, selected, expanded, leaf, row, hasFocus);
        }
    }
}
