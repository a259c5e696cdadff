package com.zendeno.config.session;

/**
 * How a session reaches its JVM: by attaching to a running one or by launching one.
 */
public enum SessionCategory {
    ATTACH, LAUNCH, NONE
}
