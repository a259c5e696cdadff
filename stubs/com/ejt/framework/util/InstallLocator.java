package com.ejt.framework.util;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Stand-in for the maker's framework helper (not available here): finds where a class was loaded
 * from. A class in a JAR file is installed, and the JAR's folder is the install directory; a class
 * in a classes folder runs in development mode from that folder.
 */
public class InstallLocator {
    private final File location;

    private InstallLocator(File location) {
        this.location = location;
    }

    public static InstallLocator forClass(Class<?> c) {
        try {
            return new InstallLocator(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isDevMode() {
        return location.isDirectory();
    }

    public File getInstallDir() {
        return isDevMode() ? location : location.getParentFile();
    }

    public File getBaseDir() {
        return getInstallDir();
    }
}
