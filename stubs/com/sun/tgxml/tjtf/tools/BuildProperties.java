/*
 * Stand-in for the test generator host (not available here): the settings of a build of tests, which
 * the host loads before it runs the emitters and filters.
 */
package com.sun.tgxml.tjtf.tools;

import java.util.Properties;

public class BuildProperties {
    private static final Properties props = new Properties();

    public static void load(Properties p) {
        props.putAll(p);
    }

    public static String getString(String key) {
        return props.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }
}
