package com.zendeno.core.model;

/**
 * The kind of a request that waits for the agent's answer.
 */
public enum RequestKind {
    DATA, HEAP_DUMP, SNAPSHOT, HPROF
}
