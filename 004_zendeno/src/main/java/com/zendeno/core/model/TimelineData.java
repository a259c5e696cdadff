package com.zendeno.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The times, in ms since the session started, at which the session's data were taken.
 */
public class TimelineData implements java.io.Serializable {
    private final List<Long> times = new ArrayList<>();

    public List<Long> getTimes() {
        return times;
    }
}
