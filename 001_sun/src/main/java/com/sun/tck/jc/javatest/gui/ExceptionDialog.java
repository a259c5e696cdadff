package com.sun.tck.jc.javatest.gui;

import javax.swing.JOptionPane;

/**
 * Tells the operator of a failure in a terminal and asks whether to try again.
 */
public class ExceptionDialog {

    /**
     * @return true if the operator chose to try again (OK), false for Cancel
     */
    public static boolean showMessage(String terminalName, String message) {
        return JOptionPane.showConfirmDialog(null, message, terminalName, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.ERROR_MESSAGE) == JOptionPane.OK_OPTION;
    }
}
