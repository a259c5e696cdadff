/*
 * Serializable, immutable description of a method: id, name, signature and the ClassDescriptor of
 * its class. toString joins these into one qualified form.
 */
package com.zendeno.integrations.data;

import com.zendeno.integrations.commands.Serialize;

/**
 * A profiled method as the IDE sees it.
 */
@Serialize
public final class MethodDescriptor implements IdObject {
    /**
     * Uses ClassDescriptor.UNKNOWN, and its signature is empty, so toString gives
     * "<unknown>.<unknown>".
     */
    public static final MethodDescriptor UNKNOWN = new MethodDescriptor(-1, "<unknown>", "", ClassDescriptor.UNKNOWN);

    @Serialize
    private long id;
    @Serialize
    private String methodName;
    @Serialize
    private String methodSignature;
    @Serialize
    private ClassDescriptor classDescriptor;

    private MethodDescriptor() {
    }

    public MethodDescriptor(long id, String methodName, String methodSignature, ClassDescriptor classDescriptor) {
        this.id = id;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        this.classDescriptor = classDescriptor;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    public ClassDescriptor getClassDescriptor() {
        return classDescriptor;
    }

    @Override
    public String toString() {
        // Concatenation calls the class descriptor's toString, and prints "null" if there is none.
        // For class a.B, method run and signature ()V the result is a.B.run()V.
        return classDescriptor + "." + methodName + methodSignature;
    }
}
