package com.sun.tck.jc.javatest.ui;

/**
 * Exception that signals cancellation of running barjit runner.
 */
public class CancelRunException extends Exception {
    public CancelRunException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause, so the reason for cancelling stays in the stack trace.
     */
    public CancelRunException(String message, Throwable cause) {
        super(message, cause);
    }
}
