/*
 * Stand-in for the test harness (not available here): an output stream that writes its bytes,
 * decoded in the platform charset, to a writer.
 */
package com.sun.javatest.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class WriterStream extends OutputStream {
    private final Writer out;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public WriterStream(Writer out) {
        this.out = out;
    }

    public void write(int b) throws IOException {
        pending.write(b);
        if (b == '\n') {
            flush();
        }
    }

    public void flush() throws IOException {
        out.write(pending.toString());
        pending.reset();
        out.flush();
    }

    /** Flushes what is left; the writer stays open, as it belongs to the caller. */
    public void close() throws IOException {
        flush();
    }
}
