package com.zendeno.core.comm.response;

/**
 * The profiled program as the agent describes it when a connection opens.
 */
public class LoadInfo extends DataResponse {
    private final String name;
    private final long pid;
    private final boolean keepSessionName;

    public LoadInfo(String name, long pid, boolean keepSessionName) {
        this.name = name;
        this.pid = pid;
        this.keepSessionName = keepSessionName;
    }

    public String getName() {
        return name;
    }

    public long getPid() {
        return pid;
    }

    /**
     * @return whether the session keeps its own name instead of taking the program's
     */
    public boolean keepsSessionName() {
        return keepSessionName;
    }
}
