package com.zendeno.frontend;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.response.AllObjectsResponse;
import com.zendeno.core.comm.response.ClassInfo;

/**
 * Finds a class of the profiled JVM by name, from the classes the agent reports.
 */
class TypeResolver {
    /**
     * @return the class, or null if the agent does not report it
     */
    ClassInfo resolve(SessionController session, String className) {
        AllObjectsResponse classes = session.requestAndAwait(CommandType.GET_CLASSES, null, AllObjectsResponse.class);
        if (classes != null) {
            for (ClassInfo classInfo : classes.getClasses()) {
                if (classInfo.getName().equals(className)) {
                    return classInfo;
                }
            }
        }
        return null;
    }
}
