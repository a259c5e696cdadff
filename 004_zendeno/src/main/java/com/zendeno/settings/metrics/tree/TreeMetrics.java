package com.zendeno.settings.metrics.tree;

/**
 * The metric that a call tree view shows its nodes' values in.
 */
public class TreeMetrics {
}
