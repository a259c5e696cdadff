/*
 * A timer task that refreshes live data for each enabled view group. The CPU view and the
 * JavaScript tree are handled on the timer thread, while the probe timeline refresh is posted
 * through MessageDialogs.invokeLater.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.view.CpuView;

import java.util.TimerTask;

class ViewRefreshTask extends TimerTask {

    ViewRefreshTask(SessionController sessioncontroller) {
        this.owner = sessioncontroller;
    }

    @Override
    public void run() {
        if(SessionController.isGroupEnabled(owner, "cpu")) {
            owner.frame.getViewManager().getView(CpuView.class).refresh(false, false);
        }
        if(SessionController.isGroupEnabled(owner, "javaScript")) {
            owner.requestJavaScriptTree();
        }
        // Either probe group triggers the same single timeline refresh.
        if(SessionController.isGroupEnabled(owner, "probeHotSpots") || SessionController.isGroupEnabled(owner, "probeCallTree")) {
            MessageDialogs.invokeLater(new Runnable() {

                @Override
                public void run() {
                    owner.refreshProbeTimeline();
                }

                final ViewRefreshTask outer;

                 {
                    outer = ViewRefreshTask.this;
                }
            });
        }
    }

    final SessionController owner;
}
