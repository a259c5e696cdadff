// Stand-in for the maker's GUI framework (not available): a top level window of the application.
package com.ejt.framework.gui;

import java.awt.Window;

public interface AppWindow {
    /** The window itself, as owner of dialogs. */
    default Window getWindow() {
        return (Window) this;
    }
}
