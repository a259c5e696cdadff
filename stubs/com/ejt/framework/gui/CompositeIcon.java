// Stand-in for the maker's GUI framework (not available): icons painted side by side.
package com.ejt.framework.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class CompositeIcon implements Icon {
    private final List<Icon> icons = new ArrayList<>();

    public List<Icon> getIcons() {
        return icons;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        for (Icon icon : icons) {
            icon.paintIcon(c, g, x, y + (getIconHeight() - icon.getIconHeight()) / 2);
            x += icon.getIconWidth();
        }
    }

    @Override
    public int getIconWidth() {
        return icons.stream().mapToInt(Icon::getIconWidth).sum();
    }

    @Override
    public int getIconHeight() {
        return icons.stream().mapToInt(Icon::getIconHeight).max().orElse(0);
    }
}
