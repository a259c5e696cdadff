package com.exe4j.runtime.util;

import java.io.File;

/**
 * Stand-in for the launcher runtime's resource helper (not available here): is told the directory
 * of the installer runtime's files, which nothing here reads.
 */
public class ResourceHelper {
    public static void setRuntimeDir(File dir) {
    }
}
