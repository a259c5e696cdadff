package com.zendeno.frontend;

import java.awt.Window;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;

/**
 * Asks where to save an HPROF heap dump, and whether with live objects only, then has it saved.
 */
public class HprofSnapshotTaker {
    private HprofSnapshotTaker() {
    }

    /**
     * @return whether the dump was saved; false if cancelled or failed (the user is told why)
     */
    public static boolean run(HprofDumpSupport.SaveCallback callback, Window window) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save HPROF Heap Dump");
        chooser.setSelectedFile(new File("heapdump.hprof"));
        JCheckBox liveOnly = new JCheckBox("Live objects only", true);
        chooser.setAccessory(liveOnly);
        if (chooser.showSaveDialog(window) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        return save(callback, chooser.getSelectedFile(), liveOnly.isSelected(), window);
    }

    /**
     * Saves to the chosen file.
     */
    public static boolean save(HprofDumpSupport.SaveCallback callback, File file, boolean live, Window window) {
        boolean overwriteConfirmed = false;
        if (file.exists()) {
            if (MessageDialogs.showOptions(window, "File exists", "Replace " + file + "?",
                    new String[] {"Replace", "Cancel"}, 2) != 0) {
                return false;
            }
            overwriteConfirmed = true;
            file.delete();
        }
        try {
            return callback.saveHprofDump(file, live, overwriteConfirmed, false, window);
        } catch (Exception e) {
            MessageDialogs.showMessage(window, "HPROF heap dump failed", String.valueOf(e.getMessage()), 0);
            return false;
        }
    }
}
