package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.comm.RequestParameters;

/**
 * An operation of an MBean that the agent invokes, with its arguments.
 */
public class MBeanOperationRequest implements RequestParameters {
}
