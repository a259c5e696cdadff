package com.zendeno.frontend;

import com.zendeno.core.calltree2.ClassInfo;
import com.zendeno.core.calltree2.MethodInfo;

import java.util.Map;

/**
 * What the views of a window share: the methods and classes of the profiled JVM by id, and the
 * window's views by type.
 */
public interface ViewHost {
    Map<Long, MethodInfo> getMethodInfos();

    Map<Long, ClassInfo> getClassInfos();

    /**
     * The view or view part of the given type, or null.
     */
    <T> T getView(Class<T> type);
}
