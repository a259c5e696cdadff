// Stand-in for the maker's GUI framework (not available): collects a view's menu items by group
// and builds the menu from them.
package com.ejt.framework.gui.commands;

import javax.swing.Action;
import javax.swing.JMenu;

public class MenuBuilder extends ItemGroups {
    public JMenu build(String title) {
        JMenu menu = new JMenu(title);
        for (Action action : getItems()) {
            if (action == null) {
                menu.addSeparator();
            } else {
                menu.add(action);
            }
        }
        return menu;
    }
}
