/*
 * Adds a backup file and an analysis directory to a save outcome. The status and saved file go to
 * the parent constructor, and the two extra files are stored as given, null included.
 */
package com.zendeno.core.comm.response;

import java.io.File;

/**
 * The outcome of saving a snapshot of the session.
 */
public class SnapshotSaveResponse extends SaveResponse {
    private final File backupFile;
    private final File analysisDirectory;

    public SnapshotSaveResponse(Status status, File savedFile, File backupFile, File analysisDirectory) {
        super(status, savedFile);
        this.backupFile = backupFile;
        this.analysisDirectory = analysisDirectory;
    }

    public File getBackupFile() {
        return backupFile;
    }

    public File getAnalysisDirectory() {
        return analysisDirectory;
    }
}
