package com.sun.tck.me.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * The operator of a tool: gets its log lines and confirms its questions. INTERACTIVE asks on the
 * console; the others answer yes at once.
 */
public class User {

    /** Shows the log lines and answers the questions. */
    public interface UserConfirmation {
        void log(String line);

        boolean confirm(String question);
    }

    public static final UserConfirmation NOT_INTERACTIVE = createNotInteractiveUser(new PrintWriter(System.out, true));

    public static final UserConfirmation INTERACTIVE = new UserConfirmation() {
        public void log(String line) {
            NOT_INTERACTIVE.log(line);
        }

        public synchronized boolean confirm(String question) {
            System.out.print(question + " (y/n) ");
            System.out.flush();
            try {
                String answer = console().readLine();
                return answer != null && answer.trim().toLowerCase().startsWith("y");
            } catch (Exception e) {
                return false;
            }
        }
    };

    private static BufferedReader console;

    /** The console's lines: one reader for the questions and the command prompt alike. */
    public static synchronized BufferedReader console() {
        if (console == null) {
            console = new BufferedReader(new InputStreamReader(System.in));
        }
        return console;
    }

    /** Logs to out and answers every question yes. */
    public static UserConfirmation createNotInteractiveUser(final PrintWriter out) {
        return new UserConfirmation() {
            public void log(String line) {
                out.println(line);
                out.flush();
            }

            public boolean confirm(String question) {
                log(question + " yes");
                return true;
            }
        };
    }

    private final UserConfirmation confirmation;

    public User(UserConfirmation confirmation) {
        this.confirmation = confirmation;
    }

    public void log(String line) {
        confirmation.log(line);
    }

    /** Asks the question; an answer other than yes stops the work. */
    public void checkYes(String question) {
        if (!confirmation.confirm(question)) {
            throw new IllegalStateException("Stopped by the user: " + question);
        }
    }
}
