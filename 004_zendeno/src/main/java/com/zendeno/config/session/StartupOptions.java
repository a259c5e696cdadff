package com.zendeno.config.session;

/**
 * The choices of the session startup dialog: the recordings to start with.
 */
public class StartupOptions {
    private final boolean recordCpu;
    private final boolean recordAlloc;

    public StartupOptions(boolean recordCpu, boolean recordAlloc) {
        this.recordCpu = recordCpu;
        this.recordAlloc = recordAlloc;
    }

    public boolean isRecordCpu() {
        return recordCpu;
    }

    public boolean isRecordAlloc() {
        return recordAlloc;
    }
}
