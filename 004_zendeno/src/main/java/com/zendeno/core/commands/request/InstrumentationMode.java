package com.zendeno.core.commands.request;

/**
 * How the agent measures CPU times: by sampling the threads, or by instrumenting the methods as
 * they are called.
 */
public enum InstrumentationMode {
    SAMPLING, DYNAMIC_INSTRUMENTATION
}
