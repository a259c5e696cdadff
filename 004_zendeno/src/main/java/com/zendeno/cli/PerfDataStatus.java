package com.zendeno.cli;

/**
 * The state of the folder in which local JVMs publish their perf data.
 */
public enum PerfDataStatus {
    UNKNOWN, OK, NO_DIRECTORY, PARENT_NO_DIRECTORY, NOT_ACCESSIBLE;

    /**
     * UNKNOWN for a name that is no status, the empty one included.
     */
    public static PerfDataStatus fromString(String name) {
        for (PerfDataStatus status : values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
