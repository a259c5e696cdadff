package com.zendeno.frontend.views.calltree.hotspot;

import com.zendeno.settings.metrics.tree.TreeMetrics;

/**
 * Where the nodes of a call tree view come from, with the metric their values are in.
 */
public interface HotSpotSource {
    TreeMetrics getMetrics();
}
