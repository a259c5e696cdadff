/*
 * Names one probe of a session, passed to the superclass, and the recording state wanted for it.
 */
package com.zendeno.integrations.commands;

/**
 * The IDE switches recording of one probe on or off.
 */
public class SetProbeRecordingCommand extends Command {
    @Serialize
    private String probeName;
    @Serialize
    private boolean recording;

    /**
     * Leaves probeName null and recording false.
     */
    private SetProbeRecordingCommand() {
    }

    public SetProbeRecordingCommand(String sessionId, String probeName, boolean recording) {
        super(sessionId);
        this.probeName = probeName;
        this.recording = recording;
    }

    public String getProbeName() {
        return probeName;
    }

    public boolean isRecording() {
        return recording;
    }
}
