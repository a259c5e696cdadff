package com.zendeno.core.comm.request;

import java.io.Serializable;

/**
 * Which recordings the agent has switched on.
 */
public class RecordingSettings implements Serializable {
    private final boolean cpu;
    private final boolean alloc;

    public RecordingSettings(boolean cpu, boolean alloc) {
        this.cpu = cpu;
        this.alloc = alloc;
    }

    public boolean isCpu() {
        return cpu;
    }

    public boolean isAlloc() {
        return alloc;
    }
}
