package com.zendeno.cli.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * The terminal of a command-line tool: prints lines to stdout and reads answers from stdin.
 */
public class Console {
    private static Console instance;

    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    private final PrintStream out = System.out;

    public static synchronized Console getInstance() {
        if (instance == null) {
            instance = new Console();
        }
        return instance;
    }

    public void println() {
        out.println();
    }

    public void println(String line) {
        out.println(line);
    }

    /**
     * An empty answer, or none at end of input, gives the default.
     */
    public boolean askYesNo(String question, boolean defaultAnswer) {
        out.print(question + (defaultAnswer ? " [Y/n] " : " [y/N] "));
        out.flush();
        String answer = readLine();
        if (answer == null || answer.isEmpty()) {
            return defaultAnswer;
        }
        return answer.toLowerCase().startsWith("y");
    }

    /**
     * Lists the choices numbered from 1, with the hint below them if there is one, and returns the
     * index of the chosen one. An empty answer gives defaultIndex, and so does the end of input;
     * with allowCancel, "0" gives -1. An answer that is no choice is asked again with repeat, else
     * it gives -1.
     */
    public int askSelection(String question, String[] choices, String hint, int defaultIndex, boolean allowCancel, boolean repeat) {
        println(question);
        for (int i = 0; i < choices.length; i++) {
            println("  " + (i + 1) + ": " + choices[i]);
        }
        if (hint != null) {
            println(hint);
        }
        while (true) {
            out.print("Enter 1-" + choices.length + (allowCancel ? " or 0 to cancel" : "") + ": ");
            out.flush();
            String answer = readLine();
            if (answer == null || answer.isEmpty()) {
                return defaultIndex;
            }
            try {
                int choice = Integer.parseInt(answer);
                if (choice == 0 && allowCancel) {
                    return -1;
                }
                if (choice >= 1 && choice <= choices.length) {
                    return choice - 1;
                }
            } catch (NumberFormatException ignored) {
                // asked again or refused below
            }
            if (!repeat) {
                return -1;
            }
        }
    }

    private String readLine() {
        try {
            String line = in.readLine();
            return line == null ? null : line.trim();
        } catch (IOException e) {
            return null;
        }
    }
}
