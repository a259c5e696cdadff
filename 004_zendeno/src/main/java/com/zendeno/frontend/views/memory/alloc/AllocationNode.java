package com.zendeno.frontend.views.memory.alloc;

import com.zendeno.core.calltree2.CallNode;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.shared.hotspots.parts.HotSpotTree;

/**
 * A node of an allocation call tree: the allocations made in one call.
 */
public class AllocationNode extends HotSpotNode {
    public AllocationNode(CallNode node, HotSpotTree tree) {
        super(node, tree);
    }
}
