package com.zendeno.core.calltree2;

/**
 * A method of the profiled JVM; its id is the key of the call nodes that stand for it. toString
 * gives the method name.
 */
public class MethodInfo
{
    private final long id;

    private final ClassInfo classInfo;

    private final String methodName;

    private final String methodSignature;

    private final int modifiers;

    public MethodInfo(long id, ClassInfo classInfo, String methodName, String methodSignature, int modifiers)
    {
        this.id = id;
        this.classInfo = classInfo;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        this.modifiers = modifiers;
    }

    public long getId()
    {
        return id;
    }

    public ClassInfo getClassInfo()
    {
        return classInfo;
    }

    public String getClassName()
    {
        return classInfo == null ? null : classInfo.getClassName();
    }

    public String getMethodName()
    {
        return methodName;
    }

    public String getMethodSignature()
    {
        return methodSignature;
    }

    /**
     * The data of the method as the graph reads it: this method itself.
     */
    public MethodInfo getMethodData()
    {
        return this;
    }

    /**
     * A bridge method (ACC_BRIDGE), which the call graph filters out of its data.
     */
    public boolean isFilteredBridge()
    {
        return (modifiers & 0x40) != 0;
    }

    public String toString()
    {
        return methodName;
    }
}
