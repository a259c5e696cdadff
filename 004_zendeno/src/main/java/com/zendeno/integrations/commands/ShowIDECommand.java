package com.zendeno.integrations.commands;

/**
 * The profiler asks the IDE to come to the front.
 */
public class ShowIDECommand extends Command {
    private ShowIDECommand() {
    }

    public ShowIDECommand(String sessionId) {
        super(sessionId);
    }
}
