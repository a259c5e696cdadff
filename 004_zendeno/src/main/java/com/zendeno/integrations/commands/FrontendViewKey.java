package com.zendeno.integrations.commands;

/**
 * A view of the profiler's window that the IDE can open.
 */
public enum FrontendViewKey {
    METHOD_GRAPH
}
