package com.zendeno.core.calltree2;

/**
 * What a profiled class is. The level orders the kinds: ordinary classes lie below 50.
 */
public enum ClassKind
{
    CLASS(0), INTERFACE(10), JSP(20), SPLIT_UNFILTERED_CLASS(30), SPLIT_FILTERED_CLASS(60), SPLIT_JAVA_SCRIPT(70),
    PAYLOAD_CLASS(80), CUMULATION_CLASS(90);

    private final int level;

    ClassKind(int level)
    {
        this.level = level;
    }

    public int level()
    {
        return level;
    }

    /**
     * Interfaces and split frames only pass calls on, so call graphs leave them out.
     */
    public static boolean isInterfaceLike(ClassKind kind)
    {
        return kind == INTERFACE || kind == SPLIT_FILTERED_CLASS || kind == SPLIT_UNFILTERED_CLASS;
    }
}
