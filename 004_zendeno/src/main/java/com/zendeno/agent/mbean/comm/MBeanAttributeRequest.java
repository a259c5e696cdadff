package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.comm.RequestParameters;

/**
 * An attribute of an MBean that the agent sets to a new value.
 */
public class MBeanAttributeRequest implements RequestParameters {
}
