package com.ejt.framework.util;

/**
 * Stand-in for the maker's framework helper (not available here): small string operations.
 */
public class StringUtil {

    public static int count(char c, String s) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Cuts the text to at most maxLength characters, ending it with "..." when it was longer.
     */
    public static String abbreviate(String s, int maxLength) {
        return ArchSuffixHelper.wrap(s, maxLength);
    }

    public static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
