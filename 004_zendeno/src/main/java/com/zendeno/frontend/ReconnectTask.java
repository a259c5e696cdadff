/*
 * Restarts a live session. It stops the timers, tears down the connection and the SSH tunnel, and
 * clears and refreshes the views on the UI queue. It then sends newly built profiling settings,
 * reconnects and announces the settings update to the views.
 */
package com.zendeno.frontend;

import com.zendeno.core.calltree2.EventType;
import com.zendeno.core.calltree2.ProfileEvent;

import java.io.IOException;

class ReconnectTask implements Runnable {

    ReconnectTask(SessionController sessioncontroller) {
        this.owner = sessioncontroller;
    }

    @Override
    public void run() {
        owner.cancelTimers(true);
        owner.disposeConnection();
        try
        {
            // Disconnect failures go to handleConnectionFailure, but the reconnect still goes
            // ahead.
            owner.connection.disconnect(false);
        }
        catch(InterruptedException interruptedexception)
        {
            owner.handleConnectionFailure(interruptedexception);
        }
        catch(IOException ioexception)
        {
            owner.handleConnectionFailure(ioexception);
        }
        if(owner.sshTunnel != null)
        {
            owner.sshTunnel.close();
            // The field is replaced with what reconnect returns, so code reading owner.sshTunnel
            // then uses the new tunnel.
            owner.sshTunnel = owner.sshTunnel.reconnect();
        }
        MessageDialogs.invokeLater(new Runnable() {

            @Override
            public void run()
            {
                ViewManager viewhost = owner.frame.getViewManager();
                viewhost.clearViews();
                viewhost.refreshViews();
            }

            final ReconnectTask outer;

            {
                outer = ReconnectTask.this;
            }
        });
        try
        {
            // A 300 ms pause after queuing the view reset. An interrupt only ends the pause early.
            Thread.sleep(300L);
        }
        catch(InterruptedException interruptedexception1) { }
        // The pending flag is raised before the settings are sent and connect is called.
        owner.settingsPending = true;
        owner.connection.setProfilingSettings(owner.frame.getSession().createSettings(owner.frame.getStartupOptions()));
        owner.connection.connect();
        ViewManager viewhost = owner.frame.getViewManager();
        viewhost.dispatchEvent(new ProfileEvent(EventType.PROFILING_SETTINGS_UPDATED, viewhost.getSettings()), viewhost);
    }

    final SessionController owner;
}
