// Stand-in for the maker's GUI framework (not available): the platform's menu shortcut modifier.
package com.ejt.framework.gui;

import java.awt.event.InputEvent;

public class Shortcuts {
    /** Command on macOS, Ctrl elsewhere. */
    public static final int MENU_MASK = System.getProperty("os.name", "").startsWith("Mac")
            ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
}
