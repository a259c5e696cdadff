package com.zendeno.frontend;

import com.zendeno.frontend.view.CpuView;

import java.util.TimerTask;

class SessionController$20 extends TimerTask {

    SessionController$20(SessionController sessioncontroller) {
        this.owner = sessioncontroller;
    }

    /**
     * Refreshes only data groups that are currently enabled; the CPU view and script tree are
     * requested on the timer thread.
     */
    @Override
    public void run() {
        if(SessionController.isGroupEnabled(owner, "cpu")) {
            owner.frame.getViewManager().getView(CpuView.class).refresh(false, false);
        }
        if(SessionController.isGroupEnabled(owner, "javaScript")) {
            owner.requestJavaScriptTree();
        }
        // One refresh covers both probe groups, and it runs on the event thread.
        if(SessionController.isGroupEnabled(owner, "probeHotSpots") || SessionController.isGroupEnabled(owner, "probeCallTree")) {
            MessageDialogs.invokeLater(new Runnable() {

                @Override
                public void run() {
                    owner.refreshProbeTimeline();
                }

                final SessionController$20 outer;

                 {
                    outer = SessionController$20.this;
                }
            });
        }
    }

    final SessionController owner;
}
