package com.zendeno.frontend;

import java.awt.Window;
import java.io.File;

/**
 * Saving HPROF heap dumps of JVMs that are not profiled.
 */
public class HprofDumpSupport {
    private HprofDumpSupport() {
    }

    /**
     * Writes a heap dump of one JVM.
     */
    public interface SaveCallback {
        /**
         * @param live whether only live objects are dumped
         * @param overwriteConfirmed whether an existing file may be replaced
         * @param serverTimeline whether the dump is kept on the server's time line
         * @return whether the dump was saved and opened
         */
        boolean saveHprofDump(File file, boolean live, boolean overwriteConfirmed, boolean serverTimeline,
                Window window) throws Exception;
    }
}
