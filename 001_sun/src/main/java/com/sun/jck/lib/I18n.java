package com.sun.jck.lib;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of this package, read from the bundle i18n.properties beside it; {0}-style places
 * take the arguments.
 */
class I18n {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.sun.jck.lib.i18n");

    static String getString(String key, Object... args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
