// Stand-in for the maker's GUI framework (not available): combo box sizing.
package com.ejt.framework.gui;

import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class ComboBoxUtil {
    /** Sizes the box to fit the given text. */
    public static void setPrototypeText(JComboBox<?> comboBox, String text) {
        Dimension size = new JLabel(text).getPreferredSize();
        comboBox.setPreferredSize(new Dimension(size.width + 40, comboBox.getPreferredSize().height));
    }
}
