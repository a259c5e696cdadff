// Stand-in for the maker's GUI framework (not available): a panel around a styled label.
package com.ejt.framework.gui;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JPanel;

public class LabelPanel extends JPanel {
    private final Label label = new Label();

    public Label getLabel() {
        return label;
    }

    public static class Label extends StyledLabel {
        /** Text in jide's annotation form, e.g. "{3:b} removed nodes". */
        public void setStyledText(String text) {
            StyledLabelBuilder.setStyledText(this, text);
        }
    }
}
