package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;

/**
 * Asks for the tag of a control object of a method.
 */
public class ControlObjectTagParams implements RequestParameters {
    private final String methodName;
    private final int objectIndex;

    public ControlObjectTagParams(String methodName, int objectIndex) {
        this.methodName = methodName;
        this.objectIndex = objectIndex;
    }
}
