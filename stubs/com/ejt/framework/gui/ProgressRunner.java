// Stand-in for the maker's GUI framework (not available): runs a task on a worker thread behind a
// progress dialog.
package com.ejt.framework.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public class ProgressRunner {
    private static final Map<Window, Indicator> INDICATORS = new ConcurrentHashMap<>();

    /** Thrown when the user cancels the task. */
    public static class CancelledException extends Exception {
        public CancelledException() {
            super("cancelled");
        }
    }

    /** Runs the task and waits for it; the owner shows a modal progress dialog meanwhile. */
    public static <T> T runWithProgress(Callable<T> task, String title, Window owner) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Indicator indicator = showIndicator(title, owner, true, future);
        Thread thread = new Thread(() -> {
            future.run();
            if (indicator != null) {
                indicator.close();
            }
        }, title);
        thread.setDaemon(true);
        if (indicator != null) {
            indicator.start(thread);
        } else {
            thread.start();
        }
        if (indicator != null && indicator.cancelled) {
            thread.interrupt();
            throw new CancelledException();
        }
        try {
            return future.get();
        } catch (java.util.concurrent.CancellationException e) {
            throw new CancelledException();
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception)e.getCause();
            }
            throw new RuntimeException(e.getCause());
        }
    }

    /** Starts the task and returns; a progress window stays up until the task has finished. */
    public static void runInBackground(Callable<?> task, String title, Window owner) {
        Indicator indicator = showIndicator(title, owner, false, null);
        Thread thread = new Thread(() -> {
            try {
                task.call();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (indicator != null) {
                    indicator.close();
                }
            }
        }, title);
        thread.setDaemon(true);
        if (indicator != null) {
            indicator.start(thread);
        } else {
            thread.start();
        }
    }

    public static void setProgressText(String text, Window owner) {
        Indicator indicator = owner == null ? null : INDICATORS.get(owner);
        if (indicator != null) {
            EdtUtil.runOnEdt(() -> indicator.label.setText(text));
        }
    }

    /** @param value a percentage, or -1 for an indeterminate bar */
    public static void setProgressValue(int value, Window owner) {
        Indicator indicator = owner == null ? null : INDICATORS.get(owner);
        if (indicator != null) {
            EdtUtil.runOnEdt(() -> {
                indicator.bar.setIndeterminate(value < 0);
                indicator.bar.setValue(Math.max(0, value));
            });
        }
    }

    private static Indicator showIndicator(String title, Window owner, boolean modal, FutureTask<?> future) {
        // Without a screen, or off the event thread with no owner, the task runs without a dialog.
        if (GraphicsEnvironment.isHeadless() || (!EventQueue.isDispatchThread() && owner == null)) {
            return null;
        }
        return new Indicator(title, owner, modal, future);
    }

    private static class Indicator {
        final JLabel label;
        final JProgressBar bar = new JProgressBar(0, 100);
        final Window owner;
        final boolean modal;
        JDialog dialog;
        volatile boolean cancelled;
        volatile boolean done;

        Indicator(String title, Window owner, boolean modal, FutureTask<?> future) {
            this.owner = owner;
            this.modal = modal;
            label = new JLabel(title + " ...");
            bar.setIndeterminate(true);
            try {
                GuiUtil.callOnEdt(() -> {
                    dialog = new JDialog(owner, title, modal ? Dialog.ModalityType.APPLICATION_MODAL
                            : Dialog.ModalityType.MODELESS);
                    dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                    JPanel panel = new JPanel(new BorderLayout(5, 5));
                    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                    panel.add(label, BorderLayout.NORTH);
                    panel.add(bar, BorderLayout.CENTER);
                    if (future != null) {
                        JButton cancel = new JButton("Cancel");
                        cancel.addActionListener(e -> {
                            cancelled = true;
                            future.cancel(true);
                            close();
                        });
                        JPanel buttons = new JPanel();
                        buttons.add(cancel);
                        panel.add(buttons, BorderLayout.SOUTH);
                    }
                    dialog.getContentPane().add(panel);
                    dialog.setSize(380, 140);
                    dialog.setLocationRelativeTo(owner);
                    return null;
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (owner != null) {
                INDICATORS.put(owner, this);
            }
        }

        void start(Thread thread) {
            thread.start();
            if (modal && EventQueue.isDispatchThread()) {
                if (!done) {
                    dialog.setVisible(true);
                }
            } else {
                EdtUtil.runOnEdt(() -> {
                    if (!done) {
                        dialog.setVisible(true);
                    }
                });
                if (modal) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        void close() {
            done = true;
            if (owner != null) {
                INDICATORS.remove(owner, this);
            }
            EdtUtil.runOnEdt(() -> {
                dialog.setVisible(false);
                dialog.dispose();
            });
        }
    }
}
