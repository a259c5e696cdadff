package com.zendeno.elevation;

/**
 * The user declined the elevation prompt.
 */
public class UacCancelledException extends Exception {

    public UacCancelledException(String message) {
        super(message);
    }
}
