package com.zendeno.settings.metrics.tree;

/**
 * The metric of a CPU call tree: times.
 */
public class CallTreeMetrics extends TreeMetrics {
}
