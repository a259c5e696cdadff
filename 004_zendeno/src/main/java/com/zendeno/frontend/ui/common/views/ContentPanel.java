package com.zendeno.frontend.ui.common.views;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * A card of a view that stands in for its content, such as a notice or a wait message; its parts
 * are centred.
 */
public class ContentPanel extends JPanel {
    public ContentPanel() {
        super(new GridBagLayout());
    }
}
