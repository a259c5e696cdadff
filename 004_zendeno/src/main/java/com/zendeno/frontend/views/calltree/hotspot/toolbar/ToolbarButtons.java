package com.zendeno.frontend.views.calltree.hotspot.toolbar;

import com.ejt.framework.gui.GuiIcons;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * The toolbar buttons of a hot spot view that edit the removed nodes.
 */
public class ToolbarButtons extends ButtonFactory
{
    public static final Icon ICON = GuiIcons.BUTTON_ICON;

    public ToolbarButtons(Action action)
    {
        super(action);
    }
}
