package com.zendeno.frontend;

import com.ejt.framework.gui.ProgressRunner;
import com.zendeno.attach.JvmProcess;

import java.awt.Window;
import java.io.File;

/**
 * The window's callback for HPROF snapshots of a local JVM that is not profiled: the dump is taken
 * by a HeapDumpTask behind a progress dialog, and a dump that was written is handed to the window.
 */
class LocalHprofSaveCallback implements HprofDumpSupport.SaveCallback {
    final FrontendController frame;
    final JvmProcess jvm;

    LocalHprofSaveCallback(FrontendController frame, JvmProcess jvm) {
        this.frame = frame;
        this.jvm = jvm;
    }

    @Override
    public boolean saveHprofDump(File file, boolean live, boolean overwriteConfirmed, boolean serverTimeline,
            Window window) throws Exception {
        Boolean dumped = ProgressRunner.runWithProgress(new HeapDumpTask(this, file, live), "Saving HPROF heap dump ...", window);
        return dumped && frame.saveHprof(file, overwriteConfirmed, serverTimeline);
    }
}
