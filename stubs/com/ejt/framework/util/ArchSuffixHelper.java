package com.ejt.framework.util;

/**
 * Stand-in for the maker's framework helper (not available here): shortens and wraps text for the
 * console, and names the architecture suffix of a platform's files.
 */
public class ArchSuffixHelper {

    /**
     * Cuts the text to at most maxLength characters, ending it with "..." when it was longer.
     */
    public static String wrap(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /**
     * Breaks the text at spaces into lines of at most width columns, each starting with indent.
     */
    public static String wrap(String text, int width, String indent) {
        StringBuilder result = new StringBuilder();
        StringBuilder line = new StringBuilder(indent);
        for (String word : text.split(" ")) {
            if (line.length() > indent.length() && line.length() + 1 + word.length() > width) {
                result.append(line).append('\n');
                line = new StringBuilder(indent);
            }
            if (line.length() > indent.length()) {
                line.append(' ');
            }
            line.append(word);
        }
        return result.append(line).toString();
    }

    /**
     * The suffix that a file built for the given platform carries, for example "_linux".
     */
    public static String getSuffix(String platformName) {
        return "_" + platformName;
    }
}
