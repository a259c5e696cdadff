package com.zendeno.core.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Deletes and copies files and directory trees.
 */
public class FileUtils {
    private FileUtils() {
    }

    /**
     * Deletes a file or a directory with all it holds.
     *
     * @param onExit whether what cannot be deleted now is deleted when the JVM exits
     */
    public static void delete(File file, boolean onExit) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, onExit);
            }
        }
        if (!file.delete() && onExit) {
            file.deleteOnExit();
        }
    }

    /**
     * Copies a file or a directory tree.
     */
    public static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("could not create " + to);
            }
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
