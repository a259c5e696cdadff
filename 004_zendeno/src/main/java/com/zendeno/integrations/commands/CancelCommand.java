package com.zendeno.integrations.commands;

/**
 * The profiler cancelled the session's start.
 */
public class CancelCommand extends Command {
    private CancelCommand() {
    }

    public CancelCommand(String sessionId) {
        super(sessionId);
    }
}
