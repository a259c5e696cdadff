// Stand-in for the maker's GUI framework (not available): the progress window that ProgressRunner
// shows for an owner window.
package com.ejt.framework.gui;

import java.awt.Dialog;
import java.awt.Window;

public class ProgressWindows {
    /** Shows the percentage in the owner's progress window, if one is up. */
    public static void setPercentCompleted(int percent, Window owner) {
        ProgressRunner.setProgressValue(percent, owner);
    }

    /** @return the owner's progress window: a dialog it owns that is showing, or null */
    public static Window getProgressWindow(Window owner) {
        if (owner != null) {
            for (Window window : owner.getOwnedWindows()) {
                if (window instanceof Dialog && window.isShowing()) {
                    return window;
                }
            }
        }
        return null;
    }
}
