package com.zendeno.integrations.commands;

/**
 * The IDE asks the profiler to close the session's window.
 */
public class CleanupFrontendSessionCommand extends Command {
    private CleanupFrontendSessionCommand() {
    }

    public CleanupFrontendSessionCommand(String sessionId) {
        super(sessionId);
    }
}
