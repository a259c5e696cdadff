package com.zendeno.integrations.commands;

/**
 * The thread states a graph request covers.
 */
public enum ThreadStatus {
    ALL, RUNNING, SLEEPING, BLOCKING, NET_IO
}
