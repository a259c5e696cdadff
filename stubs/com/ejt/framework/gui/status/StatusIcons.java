// Stand-in for the maker's GUI framework (not available): icons for status bar notifications.
package com.ejt.framework.gui.status;

import javax.swing.Icon;
import javax.swing.UIManager;

public class StatusIcons {
    public static final Icon INFO = UIManager.getIcon("OptionPane.informationIcon");
}
