package com.ejt.framework.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Stand-in for the maker's framework helper (not available here): a thread that reads a stream to
 * its end into a buffer, and with echo also prints what it reads.
 */
public class StreamCollector extends Thread {
    private final InputStream in;
    private final StringBuffer buffer;
    private final boolean echo;

    public StreamCollector(InputStream in, StringBuffer buffer, boolean echo) {
        this.in = in;
        this.buffer = buffer;
        this.echo = echo;
        setDaemon(true);
    }

    @Override
    public void run() {
        try (Reader reader = new InputStreamReader(in)) {
            char[] chars = new char[4096];
            int n;
            while ((n = reader.read(chars)) > 0) {
                buffer.append(chars, 0, n);
                if (echo) {
                    System.out.print(new String(chars, 0, n));
                }
            }
        } catch (IOException ignored) {
            // the process has closed the stream
        }
    }
}
