package com.zendeno.core.comm;

/**
 * What is known about the profiled JVM: it runs, or it has reported its exit.
 */
public enum JvmState {
    RUNNING, DEAD
}
