package com.install4j.api;

/**
 * Stand-in for the installer runtime's utility class (not available here).
 */
public class Util {

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
