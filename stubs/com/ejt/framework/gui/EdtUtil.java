// Stand-in for the maker's GUI framework (not available): runs code on or off the Swing event thread.
package com.ejt.framework.gui;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class EdtUtil {
    /** Runs at once on the event thread, else queues it there. */
    public static void runOnEdt(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            EventQueue.invokeLater(runnable);
        }
    }

    public static void invokeLater(Runnable runnable) {
        EventQueue.invokeLater(runnable);
    }

    /** Runs the callable on a worker thread and waits for it, keeping the event queue going. */
    public static <T> T callInBackground(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Thread thread = new Thread(task, "background call");
        thread.setDaemon(true);
        thread.start();
        if (EventQueue.isDispatchThread()) {
            java.awt.SecondaryLoop loop = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            new Thread(() -> {
                try {
                    task.get();
                } catch (Exception ignored) {
                }
                loop.exit();
            }).start();
            if (!task.isDone()) {
                loop.enter();
            }
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception)e.getCause();
            }
            throw new RuntimeException(e.getCause());
        }
    }
}
