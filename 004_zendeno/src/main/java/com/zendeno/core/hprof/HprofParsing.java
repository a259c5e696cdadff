package com.zendeno.core.hprof;

/**
 * Whether the HPROF heap dump that comes with a snapshot is read.
 */
public enum HprofParsing {
    NONE, FULL
}
