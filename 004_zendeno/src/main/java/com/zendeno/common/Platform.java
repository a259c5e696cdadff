package com.zendeno.common;

import java.io.File;

/**
 * The operating system this JVM runs on, and the names of this platform's directories.
 */
public enum Platform {
    WINDOWS, MACOS, SOLARIS, OTHER;

    public static final String OS_NAME = System.getProperty("os.name");
    public static final String OS_ARCH = System.getProperty("os.arch");

    public static final Platform CURRENT = OS_NAME.startsWith("Windows") ? WINDOWS
            : OS_NAME.startsWith("Mac") ? MACOS
            : OS_NAME.startsWith("SunOS") || OS_NAME.startsWith("Solaris") ? SOLARIS : OTHER;

    private static CommonConfig config;

    public boolean isWindows() {
        return this == WINDOWS;
    }

    public boolean isMacOs() {
        return this == MACOS;
    }

    public boolean isSolaris() {
        return this == SOLARIS;
    }

    public static void setConfig(CommonConfig newConfig) {
        config = newConfig;
    }

    /**
     * The environment variable through which native libraries are found.
     */
    public static String getLibraryPathVariable() {
        if (CURRENT.isWindows()) {
            return "PATH";
        }
        return CURRENT.isMacOs() ? "DYLD_LIBRARY_PATH" : "LD_LIBRARY_PATH";
    }

    /**
     * Appends the directory to java.library.path. Returns false only if the property cannot be
     * set; a null directory adds nothing.
     */
    public static boolean addLibraryPath(File dir) {
        if (dir == null) {
            return true;
        }
        try {
            String path = System.getProperty("java.library.path", "");
            if (!(File.pathSeparator + path + File.pathSeparator).contains(File.pathSeparator + dir.getPath() + File.pathSeparator)) {
                System.setProperty("java.library.path", path.isEmpty() ? dir.getPath() : path + File.pathSeparator + dir.getPath());
            }
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * The identifier of this platform's agent settings, "unknown" when no settings fit.
     */
    public static String getPlatformName() {
        CommonSettings settings = CommonSettings.get();
        return settings == null ? "unknown" : settings.getIdentifier();
    }

    /**
     * The directory name of this platform's native files, for this JVM's bitness or, with alt, the
     * other one; "unknown" when no settings fit.
     */
    public static String getPlatformDirName(boolean alt) {
        CommonSettings settings = CommonSettings.get();
        return settings == null ? "unknown" : settings.getDescriptor(CommonSettings.isCurrent64Bit() != alt);
    }

    public static String getProductionName() {
        return getPlatformDirName(false);
    }
}
