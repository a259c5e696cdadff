package com.zendeno.frontend.view;

/**
 * Decides which of the session's periodic requests a view needs, by trigger name ("telemetry",
 * "heapUsage", "threads", "allObjects", "allocations", ...).
 */
public interface TriggerListener {
    boolean acceptsTrigger(String triggerName);
}
