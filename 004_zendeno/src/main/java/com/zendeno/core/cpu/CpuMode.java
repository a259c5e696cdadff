package com.zendeno.core.cpu;

/**
 * How the agent records CPU data: not at all, by sampling or by instrumentation.
 */
public enum CpuMode {
    NONE, SAMPLING, INSTRUMENTATION
}
