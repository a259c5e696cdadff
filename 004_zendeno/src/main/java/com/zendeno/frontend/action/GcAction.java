package com.zendeno.frontend.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Runs a garbage collection in the profiled JVM; the window's menu and status notices use its icon.
 */
public class GcAction extends AbstractAction {
    public static final Icon ICON = UIManager.getIcon("OptionPane.warningIcon");

    private final Runnable job;

    public GcAction(Runnable job) {
        super("Run GC", ICON);
        this.job = job;
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        job.run();
    }
}
