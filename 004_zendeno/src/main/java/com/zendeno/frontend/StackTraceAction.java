/*
 * Action on the status-bar error notice, shown with the error icon. It opens an error dialog over
 * the session window that names the failed background phase and shows that phase's full stack
 * trace as details.
 */
package com.zendeno.frontend;

import com.ejt.framework.gui.ErrorDialog;

import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class StackTraceAction extends AbstractAction {

    StackTraceAction(BackgroundPhaseErrorNotice ownerTask) {
        this.ownerTask = ownerTask;
        putValue("SmallIcon", Icons.ERROR);
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        ErrorDialog errordialog = ErrorDialog.create(ownerTask.owner.frame.getWindow());
        errordialog.setMessage((new StringBuilder()).append("Error in background phase \"").append(ownerTask.phase.getName()).append("\":").toString());
        StringWriter writer = new StringWriter();
        // The trace is printed into a StringWriter so the dialog can receive it as text.
        ownerTask.phase.getError().printStackTrace(new PrintWriter(writer));
        errordialog.appendDetails(writer.toString());
        errordialog.setVisible(true);
    }

    final BackgroundPhaseErrorNotice ownerTask;
}
