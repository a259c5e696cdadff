package com.zendeno.core.comm.response;

import java.util.List;

/**
 * All classes on the heap of the profiled JVM with their instance counts.
 */
public class AllObjectsResponse extends CountedResponse {
    private final List<ClassInfo> classes;

    public AllObjectsResponse(List<ClassInfo> classes) {
        this.classes = classes;
        setCount(classes.size());
    }

    public List<ClassInfo> getClasses() {
        return classes;
    }
}
