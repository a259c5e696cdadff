package com.zendeno.core.comm.response;

import java.io.File;

/**
 * The outcome of an HPROF heap dump of the profiled JVM.
 */
public class HprofSaveResponse extends SaveResponse {
    private final File targetFile;
    private final String error;

    public HprofSaveResponse(Status status, File targetFile, File savedFile, String error) {
        super(status, savedFile);
        this.targetFile = targetFile;
        this.error = error;
    }

    public File getTargetFile() {
        return targetFile;
    }

    public String getError() {
        return error;
    }
}
