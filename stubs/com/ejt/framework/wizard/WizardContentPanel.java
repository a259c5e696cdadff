// Stand-in for the maker's GUI framework (not available): the part of a wizard that shows the
// current step's panel.
package com.ejt.framework.wizard;

import java.awt.CardLayout;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class WizardContentPanel extends JPanel {
    private final int sidebarWidth;

    WizardContentPanel(int sidebarWidth) {
        super(new CardLayout());
        this.sidebarWidth = sidebarWidth;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /** Right of the sidebar, filling the wizard's width. */
    public Rectangle getDefaultBounds() {
        Rectangle parent = getParent() == null ? new Rectangle() : getParent().getBounds();
        return new Rectangle(sidebarWidth, 0, Math.max(0, parent.width - sidebarWidth), parent.height);
    }
}
