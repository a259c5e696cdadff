package com.zendeno.core.model;

/**
 * A thread of the profiled JVM, as the session knows it by its id.
 */
public class ThreadInfo implements java.io.Serializable {
    private final long id;
    private final String name;

    public ThreadInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
