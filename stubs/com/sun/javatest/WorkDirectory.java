/*
 * Stand-in for the test harness (not available here): the folder that holds a run's results.
 */
package com.sun.javatest;

import com.sun.javatest.util.I18NResourceBundle;

import java.io.File;

public class WorkDirectory {
    private final File root;

    public WorkDirectory(File root) {
        this.root = root.getAbsoluteFile();
        this.root.mkdirs();
    }

    public String getPath() {
        return root.getPath();
    }

    public File getFile(String name) {
        return new File(root, name);
    }

    public void log(I18NResourceBundle i18n, String key, Object[] args) {
        System.err.println(i18n.getString(key, args));
    }
}
