package com.zendeno.core.comm;

/**
 * Where a snapshot comes from: this machine, or a JVM reached over the network.
 */
public enum SnapshotTarget {
    LOCAL("Local"), REMOTE("Remote");

    private final String name;

    SnapshotTarget(String name) {
        this.name = name;
    }

    public boolean isRemote() {
        return this == REMOTE;
    }

    @Override
    public String toString() {
        return name;
    }
}
