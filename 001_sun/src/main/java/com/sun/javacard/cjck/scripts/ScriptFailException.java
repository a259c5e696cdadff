package com.sun.javacard.cjck.scripts;

import com.sun.javatest.Status;

/**
 * Ends a script with a status other than passed: failed with the given message, or the given
 * status. Unchecked, as the rmi.Parameter getters throw it undeclared.
 */
public class ScriptFailException extends RuntimeException {

    private final Status status;

    public ScriptFailException(String msg) {
        this(Status.failed(msg));
    }

    public ScriptFailException(Status status) {
        super(status.getReason());
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
