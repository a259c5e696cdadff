package com.zendeno.integrations.commands;

/**
 * The profiler's session has ended.
 */
public class DisconnectedCommand extends Command {
    private DisconnectedCommand() {
    }

    public DisconnectedCommand(String sessionId) {
        super(sessionId);
    }
}
