/*
 * Stand-in for the test harness' interview library (not available here): offers folders only.
 */
package com.sun.interview;

import java.io.File;

public class DirectoryFileFilter implements FileFilter {
    private final String description;

    public DirectoryFileFilter(String description) {
        this.description = description;
    }

    public boolean accept(File f) {
        return f.isDirectory();
    }

    public boolean acceptsDirectories() {
        return true;
    }

    public String getDescription() {
        return description;
    }
}
