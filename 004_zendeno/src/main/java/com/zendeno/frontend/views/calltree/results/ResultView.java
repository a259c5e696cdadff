/*
 * Shows an analysis result as a Swing tree: display stores the result, copies its call-node tree
 * into DefaultMutableTreeNodes holding text labels, reloads the model and expands the first rows.
 * The labels are fixed strings built during display, so changes to method infos or grouping show
 * only after display runs again. ResultModel supplies the root that display fills and rebuild
 * replaces.
 */
package com.zendeno.frontend.views.calltree.results;

import com.zendeno.core.calltree.NodeResult;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.frontend.ViewHost;
import com.zendeno.frontend.analysisview.AnalysisView;
import com.zendeno.frontend.analysisview.AnalysisViewContext;
import com.zendeno.frontend.common.view.NodeLabelWriter;
import com.zendeno.frontend.ui.view.ViewComponent;
import com.zendeno.frontend.views.ResultPanel;

import java.awt.BorderLayout;
import java.util.Iterator;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Shows the tree of an analysis result, each node labelled with its method and its value.
 */
public class ResultView<R extends NodeResult, C extends AnalysisViewContext> extends ViewComponent {
    private final ResultModel model = new ResultModel();
    private final JTree tree = new JTree(model);
    private R data;

    public ResultView(ResultPanel panel, AnalysisViewContext context, AnalysisView analysis) {
        super.setLayout(new BorderLayout());
        // The hidden root lets each top-level call appear as its own row with a handle.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    /**
     * @return the result shown, or null before one is
     */
    public R getData() {
        return data;
    }

    public ResultModel getModel() {
        return model;
    }

    public JTree getTree() {
        return tree;
    }

    /**
     * display appends under the current root without clearing it, so ResultModel.rebuild must run
     * first when one result replaces another.
     */
    public void display(AnalysisViewContext context, R result) {
        data = result;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        addChildren(root, result.getTree(), context);
        model.reload();
        // Each expandRow adds that row's children to getRowCount, so the loop walks downward in
        // display order; the 50-row limit bounds the work on large results.
        for (int row = 0; row < tree.getRowCount() && row < 50; row++) {
            tree.expandRow(row);
        }
    }

    /**
     * Copies the call tree depth first, in childIterator's order.
     */
    private void addChildren(DefaultMutableTreeNode parent, CallNode node, AnalysisViewContext context) {
        Iterator<CallNode> children = node.childIterator();
        while (children.hasNext()) {
            CallNode child = children.next();
            DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(label(child, context));
            parent.add(treeNode);
            addChildren(treeNode, child, context);
        }
    }

    private String label(CallNode node, AnalysisViewContext context) {
        ViewHost host = context.getViewHost();
        MethodInfo method = host.getMethodInfos().get(node.getKey());
        StringBuilder text = new StringBuilder();
        if (method == null) {
            text.append("<unknown method ").append(node.getKey()).append('>');
        } else {
            NodeLabelWriter.appendLabel(text, method.getClassInfo(), method, -1, context.getGrouping(), false, false, host);
        }
        // Example: count 1, value 250 with CPU times gives "Foo.bar - 1 call, 250 µs"; count 2
        // gives "calls", and without CPU times the value has no unit.
        text.append(" - ").append(node.getCount()).append(node.getCount() == 1 ? " call, " : " calls, ");
        text.append(node.getValue()).append(context.hasCpuTimes() ? " \u00b5s" : "");
        return text.toString();
    }

    /**
     * The tree of the result; rebuild empties it before a result is shown.
     */
    public static class ResultModel extends DefaultTreeModel {
        public ResultModel() {
            super(new DefaultMutableTreeNode());
        }

        /**
         * Replacing the root fires a structure change, so a tree showing this model drops all
         * earlier rows.
         */
        public void rebuild() {
            setRoot(new DefaultMutableTreeNode());
        }
    }
}
