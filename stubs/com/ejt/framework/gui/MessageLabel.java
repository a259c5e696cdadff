// Stand-in for the maker's GUI framework (not available): a label for HTML messages.
package com.ejt.framework.gui;

import javax.swing.JLabel;

public class MessageLabel extends JLabel {
    @Override
    public void setText(String text) {
        super.setText(text == null ? null : "<html>" + text + "</html>");
    }
}
