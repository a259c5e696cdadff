// Stand-in for the maker's GUI framework (not available): icons shared by framework buttons.
package com.ejt.framework.gui;

import javax.swing.Icon;

public class GuiIcons {
    /** Small arrow on buttons that open a list of choices. */
    public static final Icon BUTTON_ICON = new SpacerIcon(8, 8);
}
