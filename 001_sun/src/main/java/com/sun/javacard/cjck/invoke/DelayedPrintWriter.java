package com.sun.javacard.cjck.invoke;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A writer that keeps what is written until flushData passes it on to the target writer or
 * resetData drops it.
 */
public class DelayedPrintWriter extends PrintWriter {

    private final PrintWriter target;

    public DelayedPrintWriter(PrintWriter target) {
        super(new StringWriter());
        this.target = target;
    }

    public void flushData() {
        synchronized (lock) {
            flush();
            StringBuffer data = ((StringWriter) out).getBuffer();
            target.print(data);
            target.flush();
            data.setLength(0);
        }
    }

    public void resetData() {
        synchronized (lock) {
            flush();
            ((StringWriter) out).getBuffer().setLength(0);
        }
    }
}
