// Stand-in for the maker's GUI framework (not available): a modal progress dialog that runs a job
// once it is shown and stays until it is hidden, cancelled or dismissed.
package com.ejt.framework.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public class ProgressDialog extends JDialog {
    private final JLabel messageLabel = new JLabel();
    private final JLabel hintLabel = new JLabel();
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JButton skipButton = new JButton("Skip");
    private final Runnable job;
    private Runnable cancelAction;
    private Runnable closeAction;
    private volatile boolean cancelled;
    private volatile boolean failed;
    private volatile boolean closed;
    private boolean jobStarted;

    /**
     * @param determinate whether the bar shows a percentage from the start
     * @param hint an HTML hint below the message, or null
     * @param cancellable whether a Cancel button is shown
     * @param job run on a background thread once the dialog is open, or null
     * @param closeAction run when the window is closed by the user, or null
     */
    public ProgressDialog(Window owner, String title, boolean determinate, String message, String hint,
            boolean cancellable, Runnable job, Runnable closeAction) {
        super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        this.job = job;
        this.closeAction = closeAction;
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        messageLabel.setText(message);
        setHint(hint);
        progressBar.setIndeterminate(!determinate);
        JPanel center = new JPanel(new BorderLayout(5, 5));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        center.add(messageLabel, BorderLayout.NORTH);
        center.add(progressBar, BorderLayout.CENTER);
        center.add(hintLabel, BorderLayout.SOUTH);
        JPanel buttons = new JPanel();
        skipButton.setVisible(false);
        buttons.add(skipButton);
        if (cancellable) {
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> cancel());
            buttons.add(cancel);
        }
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                startJob();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                if (ProgressDialog.this.closeAction != null) {
                    ProgressDialog.this.closeAction.run();
                }
                cancel();
            }
        });
        setSize(420, 160);
        setLocationRelativeTo(owner);
    }

    public static ProgressDialog create(Window owner, String title, boolean determinate, String message,
            String hint, boolean cancellable, Runnable job, Runnable closeAction) {
        return new ProgressDialog(owner, title, determinate, message, hint, cancellable, job, closeAction);
    }

    private synchronized void startJob() {
        if (!jobStarted && job != null) {
            jobStarted = true;
            Thread thread = new Thread(job, "progress job");
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // A dialog hidden before it was ever shown stays closed, so a fast job cannot leave
            // a modal dialog behind.
            if (closed) {
                return;
            }
            super.setVisible(true);
        } else {
            closed = true;
            super.setVisible(false);
        }
    }

    private void cancel() {
        cancelled = true;
        if (cancelAction != null) {
            cancelAction.run();
        }
        setVisible(false);
    }

    public void dismiss() {
        setVisible(false);
        dispose();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFailed() {
        return failed;
    }

    public void markFailed() {
        failed = true;
    }

    public void setCancelAction(Runnable cancelAction) {
        this.cancelAction = cancelAction;
    }

    public void setCloseAction(Runnable closeAction) {
        this.closeAction = closeAction;
    }

    public void setMessage(String message) {
        EdtUtil.runOnEdt(() -> messageLabel.setText(message));
    }

    public void setPercentage(int percentage) {
        EdtUtil.runOnEdt(() -> {
            progressBar.setIndeterminate(percentage < 0);
            progressBar.setValue(Math.max(0, percentage));
        });
    }

    public void setIndeterminate(boolean indeterminate) {
        EdtUtil.runOnEdt(() -> progressBar.setIndeterminate(indeterminate));
    }

    public void setSkipVisible(boolean visible) {
        EdtUtil.runOnEdt(() -> skipButton.setVisible(visible));
    }

    public void setHint(String hint) {
        EdtUtil.runOnEdt(() -> hintLabel.setText(hint == null ? "" : "<html>" + hint + "</html>"));
    }
}
