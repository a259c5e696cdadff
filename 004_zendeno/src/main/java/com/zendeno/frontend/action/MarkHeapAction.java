package com.zendeno.frontend.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Marks all objects on the heap as old; the window's menu and status notices use its icon.
 */
public class MarkHeapAction extends AbstractAction {
    public static final Icon ICON = UIManager.getIcon("OptionPane.informationIcon");

    private final Runnable job;

    public MarkHeapAction(Runnable job) {
        super("Mark Heap", ICON);
        this.job = job;
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        job.run();
    }
}
