/*
 * Holds one CPU-recording flag, fixed at construction and read back through isCpu; the object is
 * serializable.
 */
package com.zendeno.core.comm.request;

import java.io.Serializable;

/**
 * Whether the agent records CPU data.
 */
public class RecordingSettings implements Serializable {
    private final boolean cpu;

    public RecordingSettings(boolean cpu) {
        this.cpu = cpu;
    }

    public boolean isCpu() {
        return cpu;
    }
}
