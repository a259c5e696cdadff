// Stand-in for the maker's GUI framework (not available): icons of common actions.
package com.ejt.framework.gui;

import javax.swing.Icon;
import javax.swing.UIManager;

public class CommonIcons {
    public static final Icon CLOSE = UIManager.getIcon("InternalFrame.closeIcon");
}
