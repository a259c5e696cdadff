// Stand-in for the maker's GUI framework (not available): a button drawn as a link.
package com.ejt.framework.gui;

import java.awt.Cursor;

import javax.swing.Action;
import javax.swing.JButton;

public class LinkButton extends JButton {
    public LinkButton(String text, Action action) {
        super(action);
        setText("<html><u>" + text + "</u></html>");
        setBorderPainted(false);
        setContentAreaFilled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
