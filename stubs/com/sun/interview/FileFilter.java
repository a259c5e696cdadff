/*
 * Stand-in for the test harness' interview library (not available here): which files a file
 * question offers.
 */
package com.sun.interview;

import java.io.File;

public interface FileFilter {
    boolean accept(File f);

    boolean acceptsDirectories();

    String getDescription();
}
