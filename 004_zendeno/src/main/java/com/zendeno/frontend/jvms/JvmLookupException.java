package com.zendeno.frontend.jvms;

/**
 * A JVM cannot be found or is not one the profiler supports.
 */
public class JvmLookupException extends Exception {

    public JvmLookupException(String message) {
        super(message);
    }
}
