// Stand-in for the maker's GUI framework (not available): a bold label over a group of controls.
package com.ejt.framework.gui;

import java.awt.Font;

import javax.swing.JLabel;

public class SectionLabel extends JLabel {
    public SectionLabel(String text) {
        super(text);
        setFont(getFont().deriveFont(Font.BOLD));
    }
}
