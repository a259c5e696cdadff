package com.zendeno.core.comm.impl;

import com.zendeno.core.model.TimelineData;

/**
 * What a session shows while it has no connection.
 */
public class ConnectionDefaults {
    public static final TimelineData EMPTY_TIMELINE = new TimelineData();

    private ConnectionDefaults() {
    }
}
