package com.zendeno.settings;

import com.zendeno.config.views.GraphOptions;

/**
 * The settings of a profiling session as the views read them: whether the data comes from a
 * snapshot, and the options of the views.
 */
public class ProfilingSettings {
    private final boolean snapshot;
    private final GraphOptions graphOptions = new GraphOptions();

    public ProfilingSettings(boolean snapshot) {
        this.snapshot = snapshot;
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    public GraphOptions getGraphOptions() {
        return graphOptions;
    }
}
