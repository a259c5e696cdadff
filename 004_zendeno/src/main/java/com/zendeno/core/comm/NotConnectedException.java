package com.zendeno.core.comm;

/**
 * Thrown when a command is sent while no connection to the profiling agent exists.
 */
public class NotConnectedException extends Exception {
    public NotConnectedException() {
        super("not connected to the profiling agent");
    }
}
