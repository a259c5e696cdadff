package com.zendeno.frontend.views.calltree.hotspot;

import com.zendeno.settings.metrics.tree.TreeMetrics;

/**
 * The details of a node of a call tree view, in the metric of the view.
 */
public class NodeDetails {
    protected final HotSpotNode node;
    protected final NodeDetails parent;
    protected final TreeMetrics metrics;

    /**
     * @param parent the details of the enclosing node, or null
     */
    public NodeDetails(HotSpotNode node, NodeDetails parent, TreeMetrics metrics) {
        this.node = node;
        this.parent = parent;
        this.metrics = metrics;
    }

    /**
     * @return whether the details can be expanded to show more
     */
    protected boolean isExpandable() {
        return false;
    }
}
