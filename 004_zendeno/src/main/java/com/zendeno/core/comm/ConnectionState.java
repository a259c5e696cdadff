package com.zendeno.core.comm;

/**
 * The stages of a connection to the profiling agent.
 */
public enum ConnectionState {
    CREATED, CONNECTING, INITIALIZED, CLOSED
}
