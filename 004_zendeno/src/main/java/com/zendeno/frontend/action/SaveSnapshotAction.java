package com.zendeno.frontend.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Saves a snapshot of the session; the window's menu and status notices use its icon.
 */
public class SaveSnapshotAction extends AbstractAction {
    public static final Icon ICON = UIManager.getIcon("OptionPane.informationIcon");

    private final Runnable job;

    public SaveSnapshotAction(Runnable job) {
        super("Save Snapshot", ICON);
        this.job = job;
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        job.run();
    }
}
