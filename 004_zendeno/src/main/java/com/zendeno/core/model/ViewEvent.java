package com.zendeno.core.model;

/**
 * An event that all views of a window are told about, with the session time it happened at.
 */
public class ViewEvent {
    private final ViewEventType type;
    private final long time;

    public ViewEvent(ViewEventType type, long time) {
        this.type = type;
        this.time = time;
    }

    public ViewEventType getType() {
        return type;
    }

    public long getTime() {
        return time;
    }
}
