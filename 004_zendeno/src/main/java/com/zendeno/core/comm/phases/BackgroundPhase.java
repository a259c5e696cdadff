package com.zendeno.core.comm.phases;

import java.io.Serializable;

/**
 * A step that runs in the background while a snapshot is read, with the error that stopped it.
 */
public class BackgroundPhase implements Serializable {
    private final String name;
    private final Throwable error;

    public BackgroundPhase(String name, Throwable error) {
        this.name = name;
        this.error = error;
    }

    public String getName() {
        return name;
    }

    public Throwable getError() {
        return error;
    }
}
