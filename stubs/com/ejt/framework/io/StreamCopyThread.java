package com.ejt.framework.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the maker's framework helper (not available here): a thread that copies a stream
 * to its end into one or two output streams; a null output is left out.
 */
public class StreamCopyThread extends Thread {
    private final InputStream in;
    private final OutputStream first;
    private final OutputStream second;

    public StreamCopyThread(InputStream in, OutputStream first, OutputStream second) {
        this.in = in;
        this.first = first;
        this.second = second;
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                if (first != null) {
                    first.write(buffer, 0, n);
                    first.flush();
                }
                if (second != null) {
                    second.write(buffer, 0, n);
                    second.flush();
                }
            }
        } catch (IOException ignored) {
            // the stream was closed
        }
    }
}
