// Stand-in for the maker's GUI framework (not available): an action that can also be a toggle,
// its state kept under the SELECTED_KEY value that toggle buttons follow.
package com.ejt.framework.gui;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class BaseAction extends AbstractAction {
    protected BaseAction() {
        putValue(Action.SELECTED_KEY, false);
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
    }

    public void setSelected(boolean selected) {
        putValue(Action.SELECTED_KEY, selected);
    }
}
