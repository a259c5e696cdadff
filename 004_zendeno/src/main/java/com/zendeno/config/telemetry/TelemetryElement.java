package com.zendeno.config.telemetry;

/**
 * A line of a custom telemetry.
 */
public interface TelemetryElement {
}
