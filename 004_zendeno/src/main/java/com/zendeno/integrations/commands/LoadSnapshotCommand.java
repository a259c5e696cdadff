/*
 * Adds the snapshot file to the session id, name and window flag that the base command holds.
 */
package com.zendeno.integrations.commands;

import java.io.File;

/**
 * Opens a saved snapshot in the profiler.
 */
public class LoadSnapshotCommand extends AbstractProfilingCommand {
    @Serialize
    private File file;

    /**
     * Leaves the file null.
     */
    private LoadSnapshotCommand() {
    }

    public LoadSnapshotCommand(String sessionId, String sessionName, boolean newWindow, File file) {
        super(sessionId, sessionName, newWindow);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
