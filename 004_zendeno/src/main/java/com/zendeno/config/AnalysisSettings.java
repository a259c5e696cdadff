package com.zendeno.config;

import com.zendeno.core.cpu.AnalysisOptions;

/**
 * How snapshots are analysed when they are opened.
 */
public class AnalysisSettings {
    private AnalysisOptions options = new AnalysisOptions();

    public AnalysisOptions getOptions() {
        return options;
    }
}
