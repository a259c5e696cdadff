/*
 * Request parameters for a thread dump, holding one flag set in the constructor and never changed
 * afterwards.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;

/**
 * Asks for a thread dump.
 */
public class ThreadDumpParams implements RequestParameters {
    private final boolean recordStatistics;

    public ThreadDumpParams(boolean recordStatistics) {
        this.recordStatistics = recordStatistics;
    }
}
