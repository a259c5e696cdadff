package com.sun.javacard.cjck.invoke;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * File name helpers of the card proxy.
 */
public class Utils {

    /**
     * Resolves name against dir; a dir that names a file (such as a test description) stands for
     * the folder that holds it. A null dir or an absolute name leaves the name as it is.
     */
    public static String getCanonicalName(String dir, String name) {
        File file = new File(name);
        if (dir != null && !file.isAbsolute()) {
            File base = new File(dir);
            file = new File(base.isFile() ? base.getParentFile() : base, name);
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /** The size and date of the file, or null when there is no such file. */
    public static String fileInfo(String name) {
        File file = new File(name);
        return file.isFile() ? file.length() + " bytes, " + new Date(file.lastModified()) : null;
    }
}
