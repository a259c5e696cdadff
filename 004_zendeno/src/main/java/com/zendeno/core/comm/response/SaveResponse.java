package com.zendeno.core.comm.response;

import java.io.File;

/**
 * The outcome of saving a snapshot or a heap dump.
 */
public class SaveResponse extends DataResponse {
    public enum Status {
        /** saved to the chosen file */
        OK,
        /** not saved to the chosen file, but to another local file */
        LOCAL_RECOVERABLE,
        /** the chosen file could not be created, saved to a temporary file */
        TEMP_FILE,
        /** not saved */
        GENERAL
    }

    private final Status status;
    private final File savedFile;

    public SaveResponse(Status status, File savedFile) {
        this.status = status;
        this.savedFile = savedFile;
    }

    public Status getStatus() {
        return status;
    }

    public File getSavedFile() {
        return savedFile;
    }
}
