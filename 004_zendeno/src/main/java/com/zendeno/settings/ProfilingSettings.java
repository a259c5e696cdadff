package com.zendeno.settings;

import com.zendeno.settings.metrics.AllocationMetrics;
import com.zendeno.config.views.GraphOptions;

import java.util.function.BooleanSupplier;

/**
 * The settings of a profiling session as the views read them: whether the data comes from a
 * snapshot, and the options of the views.
 */
public class ProfilingSettings {
    private final BooleanSupplier snapshot;
    private final GraphOptions graphOptions = new GraphOptions();
    private final AllocationMetrics sizeMetrics = new AllocationMetrics();
    private final AllocationMetrics countMetrics = new AllocationMetrics();

    /**
     * @param snapshot whether the session currently shows a snapshot
     */
    public ProfilingSettings(BooleanSupplier snapshot) {
        this.snapshot = snapshot;
    }

    public boolean isSnapshot() {
        return snapshot.getAsBoolean();
    }

    /**
     * @return whether the views show short titles; they show full ones
     */
    public boolean isCompact() {
        return false;
    }

    public AllocationMetrics getSizeMetrics() {
        return sizeMetrics;
    }

    public AllocationMetrics getCountMetrics() {
        return countMetrics;
    }

    public GraphOptions getGraphOptions() {
        return graphOptions;
    }
}
