package com.zendeno.integrations.handlers;

/**
 * Told when the profiler cancelled a session's start.
 */
public interface CanceledHandler {
    void canceled(String sessionId);
}
