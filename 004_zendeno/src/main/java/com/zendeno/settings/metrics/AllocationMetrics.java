package com.zendeno.settings.metrics;

import com.zendeno.settings.metrics.tree.TreeMetrics;

/**
 * The metric of an allocation call tree: allocated sizes or allocation counts.
 */
public class AllocationMetrics extends TreeMetrics {
}
