package com.zendeno.core.comm.response;

import com.zendeno.core.comm.phases.BackgroundPhase;

import java.io.File;

/**
 * Reports an error of the agent or of a background phase such as the heap dump analysis.
 */
public class ErrorResponse extends DataResponse {
    private final String message;
    private final Throwable throwable;
    private final File analysisDirectory;
    private final BackgroundPhase phase;

    public ErrorResponse(String message, Throwable throwable, File analysisDirectory, BackgroundPhase phase) {
        this.message = message;
        this.throwable = throwable;
        this.analysisDirectory = analysisDirectory;
        this.phase = phase;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public File getAnalysisDirectory() {
        return analysisDirectory;
    }

    /**
     * @return the phase that failed, or null for an error of the agent itself
     */
    public BackgroundPhase getPhase() {
        return phase;
    }
}
