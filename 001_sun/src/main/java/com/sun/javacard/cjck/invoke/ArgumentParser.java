package com.sun.javacard.cjck.invoke;

import java.io.File;

/**
 * Argument helpers of the card proxy.
 */
class ArgumentParser {

    /** The last part of a path, e.g. "c" for "a/b/c". */
    static String getBasename(String path) {
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }
}
