// Stand-in for the maker's GUI framework (not available): the content of a popup panel.
package com.ejt.framework.gui.popup.content;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class PopupContentPanel extends JPanel {
    /** Makes a child transparent so the popup's background shows. */
    protected JComponent prepare(JComponent component) {
        component.setOpaque(false);
        return component;
    }
}
