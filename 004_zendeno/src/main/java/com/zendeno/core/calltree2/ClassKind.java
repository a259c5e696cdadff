package com.zendeno.core.calltree2;

/**
 * What a profiled class is.
 */
public enum ClassKind
{
    CLASS, INTERFACE, SPLIT_UNFILTERED_CLASS, SPLIT_FILTERED_CLASS;

    /**
     * Interfaces and split frames only pass calls on, so call graphs leave them out.
     */
    public static boolean isInterfaceLike(ClassKind kind)
    {
        return kind == INTERFACE || kind == SPLIT_FILTERED_CLASS || kind == SPLIT_UNFILTERED_CLASS;
    }
}
