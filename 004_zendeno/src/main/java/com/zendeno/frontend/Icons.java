/*
 * Holds three status bar icons, taken from the look and feel's option pane icons when the class
 * loads.
 */
package com.zendeno.frontend;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * The icons of status bar notifications.
 */
public class Icons {
    /**
     * UIManager gives null for a key that the current look and feel lacks.
     */
    public static final Icon ERROR = UIManager.getIcon("OptionPane.errorIcon");
    public static final Icon JVM_EXITED = UIManager.getIcon("OptionPane.informationIcon");
    public static final Icon JVM_CRASHED = UIManager.getIcon("OptionPane.warningIcon");

    private Icons() {
    }
}
