/*
 * Carries the message of a progress report together with a heap analysis hint that is never null.
 */
package com.zendeno.core.comm.event;

import java.io.Serializable;

/**
 * The message and hint of a progress report.
 */
public class ProgressDetails implements Serializable {
    private final String message;
    private final HeapAnalysisHint hint;

    public ProgressDetails(String message, HeapAnalysisHint hint) {
        this.message = message;
        // A null hint becomes NONE, so getHint never returns null.
        this.hint = hint == null ? HeapAnalysisHint.NONE : hint;
    }

    public String getMessage() {
        return message;
    }

    public HeapAnalysisHint getHint() {
        return hint;
    }
}
