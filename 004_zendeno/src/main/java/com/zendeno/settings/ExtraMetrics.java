package com.zendeno.settings;

/**
 * Metrics that a call tree view shows beside its own.
 */
public class ExtraMetrics {
}
