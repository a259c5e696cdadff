// Stand-in for the maker's GUI framework (not available): a list value that carries a text style.
package com.ejt.framework.gui.styled;

public class StyledValue {
    private final String style;

    public StyledValue(String style) {
        this.style = style;
    }

    /** Style in jide's annotation form, e.g. "b" for bold. */
    public String getStyle() {
        return style;
    }
}
