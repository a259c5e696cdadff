// Stand-in for the maker's GUI framework (not available): event thread calls and icons.
package com.ejt.framework.gui;

import java.awt.EventQueue;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

public class GuiUtil {
    /** Calls on the event thread and waits for the result. */
    public static <T> T callOnEdt(Callable<T> callable) throws Exception {
        if (EventQueue.isDispatchThread()) {
            return callable.call();
        }
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    public static void runOnEdt(Runnable runnable) {
        EdtUtil.runOnEdt(runnable);
    }

    /** An icon from the class path, or the look and feel's information icon if there is none. */
    public static Icon getIcon(String path) {
        URL url = path == null ? null : GuiUtil.class.getResource(path.startsWith("/") ? path : "/" + path);
        return url != null ? new ImageIcon(url) : UIManager.getIcon("OptionPane.informationIcon");
    }
}
