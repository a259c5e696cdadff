package com.zendeno.frontend.views.calltree.hotspot.toolbar;

import javax.swing.Action;

/**
 * The hot spot actions of a view; refresh enables each of them for the view's current state.
 */
public class HotSpotActions
{
    private final Action[] actions;
    private final java.util.function.BooleanSupplier enabled;

    public HotSpotActions(java.util.function.BooleanSupplier enabled, Action... actions)
    {
        this.enabled = enabled;
        this.actions = actions;
    }

    public void refresh()
    {
        boolean on = enabled.getAsBoolean();
        for (Action action : actions)
            action.setEnabled(on);
    }
}
