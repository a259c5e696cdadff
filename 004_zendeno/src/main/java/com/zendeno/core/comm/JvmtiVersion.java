package com.zendeno.core.comm;

/**
 * The JVMTI version the agent reports when it connects.
 */
public enum JvmtiVersion {
    JVMTI10, JVMTI11;

    public static JvmtiVersion getDefault() {
        return JVMTI11;
    }
}
