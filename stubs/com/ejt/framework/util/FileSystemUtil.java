package com.ejt.framework.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the maker's framework helper (not available here): tells whether a file lies on a
 * local disk rather than on a network file system.
 */
public class FileSystemUtil {
    private static final List<String> NETWORK_TYPES = Arrays.asList("nfs", "nfs4", "cifs", "smbfs", "smb2", "afpfs", "sshfs", "fuse.sshfs", "webdav", "davfs");

    /**
     * A file whose store cannot be read, or that does not exist yet, is looked up by its nearest
     * existing parent; true when nothing is known.
     */
    public static boolean isLocal(File file) {
        File existing = file.getAbsoluteFile();
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            return true;
        }
        try {
            FileStore store = Files.getFileStore(existing.toPath());
            return !NETWORK_TYPES.contains(store.type().toLowerCase()) && !store.name().startsWith("\\\\");
        } catch (IOException e) {
            return true;
        }
    }
}
