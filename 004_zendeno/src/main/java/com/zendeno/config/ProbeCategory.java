package com.zendeno.config;

/**
 * The groups that probes are shown in.
 */
public enum ProbeCategory {
    PROBES("Probes");

    private final String name;

    ProbeCategory(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
