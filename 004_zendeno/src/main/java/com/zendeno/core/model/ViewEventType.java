package com.zendeno.core.model;

/**
 * What a view event tells the views.
 */
public enum ViewEventType {
    MARK_HEAP, SNAPSHOT_SAVED
}
