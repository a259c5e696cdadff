package com.ejt.framework.util;

import java.util.List;

/**
 * Stand-in for the maker's framework helper (not available here): splits a command line into its
 * arguments at unquoted whitespace; double quotes group and are removed.
 */
public class CommandLineParser {

    public static void splitArguments(List<String> arguments, String commandLine) {
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean inArgument = false;
        for (char c : commandLine.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                inArgument = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
    }
}
