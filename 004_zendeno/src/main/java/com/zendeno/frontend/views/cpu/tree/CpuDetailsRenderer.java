package com.zendeno.frontend.views.cpu.tree;

import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.calltree.hotspot.NodeDetails;
import com.zendeno.settings.metrics.tree.CallTreeMetrics;

/**
 * The details of a node of a CPU call tree.
 */
public class CpuDetailsRenderer extends NodeDetails {
    private final boolean timed;

    /**
     * @param timed whether the tree's values are times
     */
    public CpuDetailsRenderer(HotSpotNode node, NodeDetails parent, CallTreeMetrics metrics, boolean timed) {
        super(node, parent, metrics);
        this.timed = timed;
    }

    /**
     * @return whether times were recorded for the node
     */
    protected boolean hasCpuData() {
        return timed && node.getCallNode().getValue() > 0;
    }
}
