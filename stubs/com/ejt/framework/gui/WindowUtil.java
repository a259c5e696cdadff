// Stand-in for the maker's GUI framework (not available): window helpers.
package com.ejt.framework.gui;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

public class WindowUtil {
    /** The focused window, else the active application frame (may be null). */
    public static Window getActiveWindow() {
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        return window != null ? window : ApplicationFrame.getActive();
    }
}
