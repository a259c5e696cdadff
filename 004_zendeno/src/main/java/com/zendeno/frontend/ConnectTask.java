/*
 * Opens the session connection as a background step. For a snapshot session it first checks that
 * the snapshot file is valid. For a local attach it first loads the native agent into the target
 * JVM, unless that JVM is already profiled. Either failure is reported on the event thread and
 * ends the task before connect is called. Every other path reaches owner.connection.connect().
 */
package com.zendeno.frontend;

import com.ejt.framework.gui.GuiUtil;
import com.install4j.api.Util;
import com.zendeno.attach.JvmProcess;
import com.zendeno.cli.AttachCli;
import com.zendeno.config.session.SessionType;
import com.zendeno.core.comm.impl.SnapshotConnection;

class ConnectTask implements Runnable {

    ConnectTask(SessionController sessioncontroller, SessionType attachmode) {
        this.owner = sessioncontroller;
        mode = attachmode;
    }

    @Override
    public void run()
    {
        if(owner.snapshotMode)
        {
            final SnapshotConnection sc = (SnapshotConnection)owner.connection;
            // An invalid snapshot stops here. The progress dialog is dismissed, except in headless
            // mode, and a corrupted-file message names the file.
            if(!sc.isValid())
            {
                GuiUtil.runOnEdt(new Runnable() {

                    @Override
                    public void run()
                    {
                        if(!FrontendApplication.getInstance().isHeadless())
                            owner.progressDialog.dismiss();
                        MessageDialogs.showMessage(owner.frame.getWindow(), "Cannot open snapshot", "The snapshot file " + sc.getFile() + " is corrupted.", 0);
                    }

                    final ConnectTask outer;

            {
                outer = ConnectTask.this;
            }
                });
                return;
            }
        } else
        if(mode == SessionType.LOCAL_ATTACH)
        {
            JvmProcess jvm = owner.requireAttachableJvm();
            if(!jvm.isProfiled())
                try
                {
                    // The agent is started on the connection's port with the session's attach
                    // options, trimmed of surrounding spaces.
                    jvm.startNativeAgent(owner.connection.getPort(), owner.frame.getSession().getAttachOptions().trim());
                }
                catch(final Exception e)
                {
                    // Any failure is printed and then turned into a message for
                    // frame.attachFailed. The return below keeps connect from running.
                    e.printStackTrace();
                    GuiUtil.runOnEdt(new Runnable() {

                        @Override
                        public void run()
                        {
                            if(!FrontendApplication.getInstance().isHeadless())
                                owner.progressDialog.dismiss();
                            String message = describeFailure();
                            owner.frame.attachFailed(message);
                        }

                        private String describeFailure()
                        {
                            String user = owner.attachableJvm == null ? null : AttachCli.findOwnerUser(owner.attachableJvm.getId());
                            if(user != null)
                                return "The JVM you are trying to attach to is running with a different user account.\n\n" + (Util.isWindows() ? "" : (new StringBuilder()).append("Please run ZendeNo with \"sudo -u ").append(user).append(" zendeno\"").toString());
                            if(e.getMessage() != null && (e.getMessage().contains("Zugriff verweigert") || e.getMessage().contains("Access is denied")))
                                return "It is not possible to attach to an elevated process, if the ZendeNo GUI is not elevated itself.\n\nPlease restart the ZendeNo GUI as an administrator.";
                            else
                                return "There was an error while attaching to the selected JVM: " + e.getMessage();
                        }

                        final ConnectTask outer;

            {
                outer = ConnectTask.this;
            }
                    });
                    return;
                }
        }
        owner.connection.connect();
    }

    final SessionType mode;
    final SessionController owner;
}
