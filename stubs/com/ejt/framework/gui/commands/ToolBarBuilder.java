// Stand-in for the maker's GUI framework (not available): collects a view's tool bar buttons by
// group and builds the tool bar from them.
package com.ejt.framework.gui.commands;

import javax.swing.Action;
import javax.swing.JToolBar;

public class ToolBarBuilder extends ItemGroups {
    public JToolBar build() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        for (Action action : getItems()) {
            if (action == null) {
                toolBar.addSeparator();
            } else {
                toolBar.add(action);
            }
        }
        return toolBar;
    }
}
