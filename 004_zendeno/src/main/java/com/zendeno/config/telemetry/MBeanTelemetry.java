package com.zendeno.config.telemetry;

/**
 * A telemetry line that samples a numeric MBean attribute.
 */
public class MBeanTelemetry implements TelemetryElement {
    private final String objectName;
    private final String attribute;
    private final String valueType;

    /**
     * @param valueType the attribute's Java type name, or null if unknown
     */
    public MBeanTelemetry(String objectName, String attribute, String valueType) {
        this.objectName = objectName;
        this.attribute = attribute;
        this.valueType = valueType;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getValueType() {
        return valueType;
    }
}
