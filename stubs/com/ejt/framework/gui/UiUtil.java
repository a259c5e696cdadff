// Stand-in for the maker's GUI framework (not available): look and feel adjustments.
package com.ejt.framework.gui;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.UIManager;

public class UiUtil {
    public static void adjustComboBox(JComboBox<?> comboBox) {
        comboBox.setMaximumRowCount(20);
    }

    public static void adjustPanel(JComponent panel) {
        panel.setOpaque(false);
    }

    /** Whether popups take the colors of text fields, as the Windows look and feel does. */
    public static boolean useTextFieldColors() {
        return UIManager.getLookAndFeel().getID().startsWith("Windows");
    }
}
