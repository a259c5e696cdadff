package com.zendeno.frontend.data.metrics;

/**
 * Where a view takes the values of its metric from.
 */
public interface MetricSource {
}
