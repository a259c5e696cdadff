package com.zendeno.frontend;

import com.ejt.framework.gui.ProgressRunner;
import com.zendeno.attach.JvmProcess;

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

    /**
     * Dumps a local JVM through the attach layer, which runs the heap dumper.
     */
    public static class LocalSaveCallback implements SaveCallback {
        private final FrontendController frame;
        private final JvmProcess jvm;

        public LocalSaveCallback(FrontendController frame, JvmProcess jvm) {
            this.frame = frame;
            this.jvm = jvm;
        }

        @Override
        public boolean saveHprofDump(File file, boolean live, boolean overwriteConfirmed, boolean serverTimeline,
                Window window) throws Exception {
            ProgressRunner.runWithProgress(() -> {
                jvm.dumpHeap(file.getPath(), !live);
                return null;
            }, "Saving HPROF heap dump ...", window);
            return frame.saveHprof(file, overwriteConfirmed, serverTimeline);
        }
    }
}
