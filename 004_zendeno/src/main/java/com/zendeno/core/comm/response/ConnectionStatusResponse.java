package com.zendeno.core.comm.response;

import java.io.Serializable;

/**
 * A change of the connection's status that the agent or the snapshot reader reports; a fatal
 * one ends the session.
 */
public class ConnectionStatusResponse extends DataResponse {
    private final boolean fatal;
    private final String message;

    public ConnectionStatusResponse(boolean fatal, String message) {
        this.fatal = fatal;
        this.message = message;
    }

    public boolean isFatal() {
        return fatal;
    }

    public String getMessage() {
        return message;
    }

    /**
     * What an opened snapshot file holds.
     */
    public static class SnapshotInfo implements Serializable {
    }
}
