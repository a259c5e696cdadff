package com.zendeno.core.calltree2;

/**
 * An event dispatched to the views, with the data it concerns.
 */
public class ProfileEvent
{
    private final EventType type;

    private final Object data;

    public ProfileEvent(EventType type, Object data)
    {
        this.type = type;
        this.data = data;
    }

    public EventType getType()
    {
        return type;
    }

    public Object getData()
    {
        return data;
    }
}
