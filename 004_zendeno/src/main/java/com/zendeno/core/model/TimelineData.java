package com.zendeno.core.model;

/**
 * The times, in ms since the session started, at which the session's data were taken.
 */
public class TimelineData implements java.io.Serializable {
}
