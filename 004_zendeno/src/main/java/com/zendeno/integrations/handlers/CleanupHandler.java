package com.zendeno.integrations.handlers;

/**
 * Runs once when the profiler has taken over a session, e.g. to delete temporary files.
 */
public interface CleanupHandler {
    void cleanup();
}
