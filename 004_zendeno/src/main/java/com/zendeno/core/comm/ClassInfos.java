package com.zendeno.core.comm;

import com.zendeno.core.calltree2.MethodInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The methods of the profiled JVM that the agent has named, by id, as call trees and graphs show
 * them.
 */
public class ClassInfos {
    private final Map<Long, MethodInfo> descriptors = new ConcurrentHashMap<>();

    public Map<Long, MethodInfo> descriptors() {
        return descriptors;
    }
}
