// Stand-in for the maker's GUI framework (not available): the answer a dialog returns.
package com.ejt.framework.gui;

public enum DialogResult {
    YES, NO, CANCEL;

    /** Whether the user went ahead. */
    public boolean isConfirmed() {
        return this == YES;
    }
}
