package com.zendeno.core.analysis.filter;

/**
 * The thread states a call tree can be restricted to. The base is the index of the state's times
 * in a node label; ALL, the sum of all states, has base 0.
 */
public enum CoreThreadStatus {
    ALL, RUNNING, SLEEPING, BLOCKING, NET_IO;

    public int getBase() {
        return ordinal();
    }

    public boolean isAllStates() {
        return this == ALL;
    }
}
