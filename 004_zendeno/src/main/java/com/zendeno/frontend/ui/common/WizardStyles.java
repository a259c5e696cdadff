package com.zendeno.frontend.ui.common;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * The look of the profiler's wizards: their content is drawn on the panel background colour of the
 * window.
 */
public class WizardStyles {
    private static final String PREVIOUS_BACKGROUND = "wizardStyles.previousBackground";

    public static void apply(JComponent panel) {
        panel.putClientProperty(PREVIOUS_BACKGROUND, panel.getBackground());
        Color background = UIManager.getColor("Panel.background");
        if (background != null) {
            panel.setBackground(background);
        }
    }

    public static void remove(JComponent panel) {
        Object previous = panel.getClientProperty(PREVIOUS_BACKGROUND);
        if (previous instanceof Color) {
            panel.setBackground((Color)previous);
        }
        panel.putClientProperty(PREVIOUS_BACKGROUND, null);
    }
}
