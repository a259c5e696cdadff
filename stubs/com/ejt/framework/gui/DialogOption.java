// Stand-in for the maker's GUI framework (not available): the buttons of a confirmation dialog.
package com.ejt.framework.gui;

public enum DialogOption {
    PROCEED("Proceed"), CANCEL("Cancel");

    private final String text;

    DialogOption(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
