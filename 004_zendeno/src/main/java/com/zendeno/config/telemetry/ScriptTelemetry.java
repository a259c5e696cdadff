/*
 * Pairs a script method with the name of the telemetry line whose values it computes; both are
 * fixed at construction and only read back through the getters.
 */
package com.zendeno.config.telemetry;

import com.zendeno.config.method.ScriptMethod;

/**
 * A telemetry line whose value a script method computes.
 */
public class ScriptTelemetry implements TelemetryElement {
    private final ScriptMethod scriptMethod;
    private final String lineName;

    public ScriptTelemetry(ScriptMethod scriptMethod, String lineName) {
        this.scriptMethod = scriptMethod;
        this.lineName = lineName;
    }

    public ScriptMethod getScriptMethod() {
        return scriptMethod;
    }

    public String getLineName() {
        return lineName;
    }
}
