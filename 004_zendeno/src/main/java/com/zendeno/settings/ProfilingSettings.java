package com.zendeno.settings;

import com.zendeno.config.views.GraphOptions;

import java.util.function.BooleanSupplier;

/**
 * The settings of a profiling session as the views read them: whether the data comes from a
 * snapshot, and the options of the views.
 */
public class ProfilingSettings {
    private final BooleanSupplier snapshot;
    private final GraphOptions graphOptions = new GraphOptions();

    /**
     * @param snapshot whether the session currently shows a snapshot
     */
    public ProfilingSettings(BooleanSupplier snapshot) {
        this.snapshot = snapshot;
    }

    public boolean isSnapshot() {
        return snapshot.getAsBoolean();
    }

    public GraphOptions getGraphOptions() {
        return graphOptions;
    }
}
