package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.comm.RequestParameters;

/**
 * An attribute of an MBean that the agent sets to a new value.
 */
public class MBeanAttributeRequest implements RequestParameters {
    private final String objectName;
    private final String attribute;
    private final Object value;

    public MBeanAttributeRequest(String objectName, String attribute, Object value) {
        this.objectName = objectName;
        this.attribute = attribute;
        this.value = value;
    }
}
