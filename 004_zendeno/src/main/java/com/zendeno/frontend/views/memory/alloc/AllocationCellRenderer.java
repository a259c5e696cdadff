package com.zendeno.frontend.views.memory.alloc;

import com.zendeno.core.calltree2.CallNode;
import com.zendeno.frontend.views.calltree.hotspot.NodeModel;
import com.zendeno.frontend.views.calltree.render.NodeRenderer;

/**
 * Labels the nodes of an allocation call tree with the size and count of their allocations.
 */
public class AllocationCellRenderer extends NodeRenderer {
    public AllocationCellRenderer(NodeModel model) {
        super(model);
    }

    @Override
    protected String formatValue(CallNode node) {
        return AllocationColumns.FORMATTER.format(node.getValue()) + ", " + node.getCount() + " alloc.";
    }
}
