package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;

/**
 * Asks the agent for an HPROF heap dump into a file.
 */
public class HprofDumpParams implements RequestParameters {
    private final String path;
    private final boolean exportStrings;

    public HprofDumpParams(String path, boolean exportStrings) {
        this.path = path;
        this.exportStrings = exportStrings;
    }
}
