package com.sun.javacard.cjck;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The card proxy's messages, read from the bundle i18n.properties beside this class; {0}-style
 * places take the arguments.
 */
public class I18n {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.sun.javacard.cjck.i18n");

    public static String getString(String key, Object... args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
