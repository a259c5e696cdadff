package com.zendeno.frontend.views.memory.alloc;

import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.calltree.hotspot.NodeDetails;
import com.zendeno.settings.metrics.tree.TreeMetrics;

/**
 * The details of a node of an allocation call tree, in bytes or in counts.
 */
public class AllocationDetails extends NodeDetails {
    public AllocationDetails(HotSpotNode node, NodeDetails parent, TreeMetrics metrics) {
        super(node, parent, metrics);
    }

    /**
     * @return whether the values are sizes rather than counts
     */
    protected boolean isSizeMode() {
        return true;
    }
}
