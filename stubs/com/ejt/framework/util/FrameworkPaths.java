package com.ejt.framework.util;

import java.io.File;

/**
 * Stand-in for the maker's framework helper (not available here): holds the application's
 * production directory, where its native libraries lie, and its configuration object.
 */
public class FrameworkPaths {
    private static File productionDir;
    private static Object config;

    public static void setProductionDir(File dir) {
        productionDir = dir;
    }

    /**
     * The directory of the native libraries, null while no production directory is set.
     */
    public static File getLibraryDir() {
        return productionDir;
    }

    public static void setConfig(Object newConfig) {
        config = newConfig;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getConfig() {
        return (T) config;
    }
}
