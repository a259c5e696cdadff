package com.zendeno.frontend.data.metrics;

import com.zendeno.frontend.FrontendController;

/**
 * The counts of a window's views instead of their metric values.
 */
public class CountFilter extends MetricFilter {
    private final boolean cumulated;

    public CountFilter(FrontendController controller, boolean cumulated) {
        super(controller);
        this.cumulated = cumulated;
    }
}
