package com.zendeno.core.model;

/**
 * Whether a session holds an HPROF heap dump: none, or one the agent saved.
 */
public enum HprofType {
    NONE, SAVED
}
