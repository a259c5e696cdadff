package com.zendeno.frontend.views.calltree.hotspot.toolbar;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Makes the buttons of a view's action; a small button shows only the icon.
 */
public class ButtonFactory
{
    private final Action action;

    public ButtonFactory(Action action)
    {
        this.action = action;
    }

    public JButton createButton(boolean withText)
    {
        JButton button = new JButton(action);
        if (!withText)
            button.setHideActionText(true);
        return button;
    }
}
