package com.zendeno.core.model;

/**
 * One object of the heap: its id, class and shallow size.
 */
public class HeapItem implements java.io.Serializable {
    private final long id;
    private final String className;
    private final long size;

    public HeapItem(long id, String className, long size) {
        this.id = id;
        this.className = className;
        this.size = size;
    }

    public long getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public long getSize() {
        return size;
    }
}
