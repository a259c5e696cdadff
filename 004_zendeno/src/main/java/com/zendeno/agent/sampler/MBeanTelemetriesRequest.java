package com.zendeno.agent.sampler;

import com.zendeno.agent.comm.RequestParameters;

import java.io.Serializable;
import java.util.List;

/**
 * The MBean attributes that the agent samples as telemetries.
 */
public class MBeanTelemetriesRequest implements RequestParameters {
    private final List<Telemetry> telemetries;

    public MBeanTelemetriesRequest(List<Telemetry> telemetries) {
        this.telemetries = telemetries;
    }

    /**
     * One sampled attribute, shown in the telemetry group of the given name.
     */
    public static class Telemetry implements Serializable {
        private final String group;
        private final String valueType;
        private final String objectName;
        private final String attribute;

        public Telemetry(String group, String valueType, String objectName, String attribute) {
            this.group = group;
            this.valueType = valueType;
            this.objectName = objectName;
            this.attribute = attribute;
        }
    }
}
