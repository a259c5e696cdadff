package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;

/**
 * Asks for the recorded events of a probe.
 */
public class ProbeEventParams implements RequestParameters {
    private final String probeName;

    public ProbeEventParams(String probeName) {
        this.probeName = probeName;
    }
}
