package com.zendeno.core.comm.response;

import java.io.Serializable;

/**
 * A class of the profiled JVM with its instance count and their size in bytes.
 */
public class ClassInfo implements Serializable {
    private final String name;
    private final long instances;
    private final long bytes;

    public ClassInfo(String name, long instances, long bytes) {
        this.name = name;
        this.instances = instances;
        this.bytes = bytes;
    }

    public String getName() {
        return name;
    }

    public long getInstances() {
        return instances;
    }

    public long getBytes() {
        return bytes;
    }
}
