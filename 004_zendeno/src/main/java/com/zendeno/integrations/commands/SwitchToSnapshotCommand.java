package com.zendeno.integrations.commands;

/**
 * The session has gone on as a saved snapshot.
 */
public class SwitchToSnapshotCommand extends Command {
    private SwitchToSnapshotCommand() {
    }

    public SwitchToSnapshotCommand(String sessionId) {
        super(sessionId);
    }
}
