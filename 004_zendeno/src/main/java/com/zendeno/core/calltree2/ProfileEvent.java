package com.zendeno.core.calltree2;

/**
 * An event dispatched to the views, with the data it concerns.
 */
public class ProfileEvent
{
    public ProfileEvent(EventType type, Object data)
    {
    }
}
