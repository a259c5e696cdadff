package com.zendeno.integrations.commands;

/**
 * The IDE switches CPU recording of the session on or off.
 */
public class SetRecordingCommand extends Command {
    @Serialize
    private boolean recording;

    private SetRecordingCommand() {
    }

    public SetRecordingCommand(String sessionId, boolean recording) {
        super(sessionId);
        this.recording = recording;
    }

    public boolean isRecording() {
        return recording;
    }
}
