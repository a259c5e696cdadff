/*
 * Shows a status-bar error about heap snapshot analysis once a background phase fails. Its
 * StackTraceAction reads this notice's phase and session to open the full trace.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.phases.BackgroundPhase;

class BackgroundPhaseErrorNotice implements Runnable {

    BackgroundPhaseErrorNotice(SessionController sessioncontroller, BackgroundPhase backgroundphase) {
        this.owner = sessioncontroller;
        this.phase = backgroundphase;
    }

    @Override
    public void run() {
        owner.frame.getStatusBar().showError("An error has occurred while analysing the heap snapshot", new StackTraceAction(this));
    }

    final BackgroundPhase phase;
    final SessionController owner;

}
