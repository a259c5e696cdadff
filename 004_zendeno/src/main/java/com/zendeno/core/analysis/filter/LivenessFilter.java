package com.zendeno.core.analysis.filter;

/**
 * Which allocated objects an allocation tree counts: those still alive, those collected, or all.
 */
public enum LivenessFilter {
    LIVE("Live objects"), GCED("Garbage collected objects"), ALL("All objects");

    private final String mode;

    LivenessFilter(String mode) {
        this.mode = mode;
    }

    /**
     * @return the name of the mode as views show it
     */
    public String getMode() {
        return mode;
    }
}
