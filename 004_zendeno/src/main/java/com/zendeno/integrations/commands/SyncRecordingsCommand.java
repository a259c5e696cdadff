package com.zendeno.integrations.commands;

/**
 * The profiler tells the IDE that the session's recordings changed.
 */
public class SyncRecordingsCommand extends Command {
    private SyncRecordingsCommand() {
    }

    public SyncRecordingsCommand(String sessionId) {
        super(sessionId);
    }
}
