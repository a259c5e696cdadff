/*
 * Stand-in for the test harness (not available here): string array helpers.
 */
package com.sun.javatest.util;

public class StringArray {
    /** The words joined by single spaces; "" for null or no words. */
    public static String join(String[] words) {
        return (words == null) ? "" : String.join(" ", words);
    }
}
