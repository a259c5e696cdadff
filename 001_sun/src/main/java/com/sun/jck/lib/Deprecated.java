package com.sun.jck.lib;

import java.io.OutputStream;
import java.io.PrintStream;

class Deprecated {
    // Creates a PrintStream writing to the given stream

    static PrintStream createPrintStream(OutputStream out) {
        // Plain PrintStream without auto-flush. Closing it closes the wrapped stream.
        return new PrintStream(out);
    }
}
