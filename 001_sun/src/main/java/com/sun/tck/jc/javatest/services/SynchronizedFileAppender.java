package com.sun.tck.jc.javatest.services;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Appends text to a file; there is one appender per file, so that writers from several threads
 * do not mix their lines.
 */
public class SynchronizedFileAppender {

    private static final Map<File, SynchronizedFileAppender> appenders = new HashMap<File, SynchronizedFileAppender>();

    private final File file;

    private SynchronizedFileAppender(File file) {
        this.file = file;
    }

    public static synchronized SynchronizedFileAppender getInstance(File file) {
        File key = file.getAbsoluteFile();
        SynchronizedFileAppender a = appenders.get(key);
        if (a == null) {
            a = new SynchronizedFileAppender(key);
            appenders.put(key, a);
        }
        return a;
    }

    /** Text that cannot be written goes to standard error. */
    public synchronized void append(String text) {
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(text);
        } catch (IOException e) {
            System.err.print(text);
        }
    }
}
