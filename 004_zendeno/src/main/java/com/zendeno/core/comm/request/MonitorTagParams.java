package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;

/**
 * Asks for the tag of a monitor by its hash code.
 */
public class MonitorTagParams implements RequestParameters {
    private final int hashCode;

    public MonitorTagParams(int hashCode) {
        this.hashCode = hashCode;
    }
}
