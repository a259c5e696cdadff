// Stand-in for the maker's GUI framework (not available): styled text on jide's StyledLabel.
package com.ejt.framework.gui;

import com.ejt.framework.gui.styled.StyledValue;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

public class StyledLabelUtil {
    /** Sets text in jide's "{text:style}" annotation form; a styled value's style applies to all of it. */
    public static void applyStyledText(StyledLabel label, String text, StyledValue value) {
        StyledLabelBuilder.setStyledText(label, value == null ? text : "{" + text + ":" + value.getStyle() + "}");
    }
}
