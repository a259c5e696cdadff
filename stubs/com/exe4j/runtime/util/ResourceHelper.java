package com.exe4j.runtime.util;

import java.io.File;

/**
 * Stand-in for the launcher runtime's resource helper (not available here): keeps the directory of
 * the installer runtime's files.
 */
public class ResourceHelper {
    private static File runtimeDir;

    public static void setRuntimeDir(File dir) {
        runtimeDir = dir;
    }
}
