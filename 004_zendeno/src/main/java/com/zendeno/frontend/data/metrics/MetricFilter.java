package com.zendeno.frontend.data.metrics;

import com.zendeno.frontend.FrontendController;

/**
 * The metric values of a window's views as they are recorded, sizes for allocations.
 */
public class MetricFilter implements MetricSource {
    private final FrontendController controller;

    public MetricFilter(FrontendController controller) {
        this.controller = controller;
    }
}
