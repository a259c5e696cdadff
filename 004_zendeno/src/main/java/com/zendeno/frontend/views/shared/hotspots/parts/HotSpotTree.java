package com.zendeno.frontend.views.shared.hotspots.parts;

import com.zendeno.frontend.views.calltree.hotspot.HotSpotSource;
import com.zendeno.settings.metrics.tree.TreeMetrics;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The tree of a call tree view: its root node, the metric of its values and the total that
 * percentages are of. Views without hot spots have none.
 */
public class HotSpotTree implements HotSpotSource {
    private final DefaultMutableTreeNode root;
    private final TreeMetrics metrics;
    private long total;

    public HotSpotTree(DefaultMutableTreeNode root, TreeMetrics metrics) {
        this.root = root;
        this.metrics = metrics;
    }

    public DefaultMutableTreeNode getRoot() {
        return root;
    }

    @Override
    public TreeMetrics getMetrics() {
        return metrics;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
