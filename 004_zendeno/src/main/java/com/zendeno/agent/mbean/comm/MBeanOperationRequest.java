package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.comm.RequestParameters;

/**
 * An operation of an MBean that the agent invokes, with its arguments.
 */
public class MBeanOperationRequest implements RequestParameters {
    private final String objectName;
    private final String operation;
    private final Object[] arguments;

    public MBeanOperationRequest(String objectName, String operation, Object[] arguments) {
        this.objectName = objectName;
        this.operation = operation;
        this.arguments = arguments;
    }
}
