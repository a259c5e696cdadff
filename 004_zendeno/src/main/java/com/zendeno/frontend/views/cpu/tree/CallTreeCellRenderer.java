package com.zendeno.frontend.views.cpu.tree;

import com.zendeno.core.calltree2.CallNode;
import com.zendeno.frontend.views.calltree.render.NodeRenderer;
import com.zendeno.frontend.views.shared.hotspots.parts.HotSpotTree;

/**
 * Labels the nodes of a call tree with their value and its share of the tree's total.
 */
public class CallTreeCellRenderer extends NodeRenderer {
    private final CallNode root;
    private final HotSpotTree tree;

    public CallTreeCellRenderer(CallNode root, HotSpotTree tree) {
        super(null);
        this.root = root;
        this.tree = tree;
    }

    @Override
    protected String formatValue(CallNode node) {
        long total = tree != null && tree.getTotal() > 0 ? tree.getTotal() : root.sumChildValues();
        return super.formatValue(node) + (total > 0 ? " (" + node.getValue() * 100 / total + " %)" : "");
    }
}
