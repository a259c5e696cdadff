package com.zendeno.integrations.commands;

/**
 * The IDE runs its cleanup handlers.
 */
public class CleanupCommand extends Command {
    private CleanupCommand() {
    }

    public CleanupCommand(String sessionId) {
        super(sessionId);
    }
}
