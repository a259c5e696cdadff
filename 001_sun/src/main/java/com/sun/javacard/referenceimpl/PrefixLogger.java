package com.sun.javacard.referenceimpl;

import java.io.PrintWriter;

/**
 * A logger that puts a fixed prefix before every message.
 */
public class PrefixLogger extends Logger {

    private final String prefix;

    public PrefixLogger(String prefix, int level, PrintWriter out, PrintWriter err) {
        super(level, out, err);
        this.prefix = prefix;
    }

    @Override
    void logInternal(String msg, int debug_level, PrintWriter log) {
        super.logInternal(prefix + msg, debug_level, log);
    }
}
