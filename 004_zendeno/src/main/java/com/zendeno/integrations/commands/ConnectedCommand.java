package com.zendeno.integrations.commands;

/**
 * The profiler has connected the session.
 */
public class ConnectedCommand extends Command {
    private ConnectedCommand() {
    }

    public ConnectedCommand(String sessionId) {
        super(sessionId);
    }
}
