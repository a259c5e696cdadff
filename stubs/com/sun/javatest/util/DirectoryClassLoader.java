/*
 * Stand-in for the test harness (not available here): loads classes from a directory of class files.
 */
package com.sun.javatest.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class DirectoryClassLoader extends URLClassLoader {
    public DirectoryClassLoader(File dir) {
        super(new URL[] {toURL(dir)}, DirectoryClassLoader.class.getClassLoader());
    }

    private static URL toURL(File dir) {
        try {
            return dir.getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(dir.getPath(), e);
        }
    }
}
