// Stand-in for the maker's GUI framework (not available): formats a plain message for an alert.
package com.ejt.framework.gui.alert;

public class AlertText {
    /** Turns a plain multi-line message into HTML that a message box wraps as written. */
    public static String format(String message) {
        if (message == null) {
            return null;
        }
        String escaped = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<html>" + escaped.replace("\t", "").replace("\n", "<br>") + "</html>";
    }
}
