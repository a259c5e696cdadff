/*
 * Stand-in for the test harness (not available here): a command that a script invokes by class name.
 */
package com.sun.javatest;

import java.io.PrintWriter;

public abstract class Command {
    public abstract Status run(String[] args, PrintWriter log, PrintWriter ref);

    /** The loader for the classes the command runs; this harness gives none, so null. */
    public ClassLoader getClassLoader() {
        return null;
    }
}
