/*
 * Stand-in for the test harness (not available here): the messages of a package, read from the
 * i18n.properties beside its classes; {0}-style places take the arguments. A key the bundle lacks
 * stands for itself.
 */
package com.sun.javatest.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18NResourceBundle {
    private final ResourceBundle bundle;

    private I18NResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public static I18NResourceBundle getBundleForClass(Class<?> c) {
        String name = c.getName();
        int dot = name.lastIndexOf('.');
        String base = (dot < 0 ? "" : name.substring(0, dot + 1)) + "i18n";
        try {
            return new I18NResourceBundle(ResourceBundle.getBundle(base, java.util.Locale.getDefault(), c.getClassLoader()));
        } catch (MissingResourceException e) {
            return new I18NResourceBundle(null);
        }
    }

    public String getString(String key, Object... args) {
        if (bundle == null || !bundle.containsKey(key)) {
            return key;
        }
        return MessageFormat.format(bundle.getString(key), args);
    }
}
