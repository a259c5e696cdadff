package com.zendeno.elevation;

/**
 * The log of the elevated helper service and of the attach steps it runs; printed to stderr when
 * zendeno.debugAttach is set.
 */
public class HelperService {
    private static final boolean DEBUG = Boolean.getBoolean("zendeno.debugAttach");

    public static void log(String message) {
        if (DEBUG) {
            System.err.println("[helper] " + message);
        }
    }

    public static void logException(Throwable t) {
        if (DEBUG) {
            t.printStackTrace();
        }
    }
}
