package com.zendeno.frontend.hotspot;

/**
 * Applies changes of the hot spot state of a view: a change to an equal value is dropped, any
 * other is applied and the view's hot spot actions are refreshed.
 */
public class HotSpotEditor
{
    private final HotSpotContext context;

    public HotSpotEditor(HotSpotContext context)
    {
        this.context = context;
    }

    public HotSpotContext getContext()
    {
        return context;
    }

    public void applyChange(Object oldValue, Object newValue, Runnable change)
    {
        if (!oldValue.equals(newValue))
        {
            change.run();
            context.getActions().refresh();
        }
    }
}
