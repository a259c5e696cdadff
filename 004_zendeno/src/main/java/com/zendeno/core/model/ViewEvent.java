package com.zendeno.core.model;

/**
 * An event that all views of a window are told about, with the session time it happened at.
 */
public class ViewEvent {
    public ViewEvent(ViewEventType type, long time) {
    }
}
