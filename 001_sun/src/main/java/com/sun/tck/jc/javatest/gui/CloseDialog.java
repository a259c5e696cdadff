package com.sun.tck.jc.javatest.gui;

import com.sun.javacard.cjck.I18n;

import javax.swing.JOptionPane;

/**
 * Asks the operator to confirm that the run is to stop.
 */
public class CloseDialog {

    /**
     * @return true if the operator confirmed (Yes)
     */
    public static boolean showMessage() {
        return JOptionPane.showConfirmDialog(null, I18n.getString("stop.run"), I18n.getString("stop.run"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }
}
