package com.zendeno.core.calltree2;

/**
 * What a profiling event that the views receive tells of.
 */
public enum EventType
{
    PROFILING_SETTINGS_UPDATED
}
