package com.zendeno.core.heap;

import com.zendeno.core.comm.JvmtiVersion;

/**
 * Tells which JVMTI version the profiled JVM has.
 */
public interface JvmtiVersionProvider {
    JvmtiVersion getJvmtiVersion();
}
