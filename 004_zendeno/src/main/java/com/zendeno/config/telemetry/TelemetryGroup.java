package com.zendeno.config.telemetry;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom telemetry: a named group of lines drawn together.
 */
public class TelemetryGroup {
    private final String name;
    private final List<TelemetryElement> elements = new ArrayList<>();

    public TelemetryGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<TelemetryElement> getElements() {
        return elements;
    }
}
