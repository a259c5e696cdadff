package com.zendeno.core.analysis.filter;

/**
 * Which allocated objects an allocation tree counts: those still alive, those collected, or all.
 */
public enum LivenessFilter {
    LIVE, GCED, ALL
}
