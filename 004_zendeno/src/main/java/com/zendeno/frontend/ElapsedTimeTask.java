/*
 * A timer task that, on each tick, stores the whole seconds elapsed since startTime in the session
 * and posts a status-bar update showing them.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.MessageDialogs;

import java.util.TimerTask;

class ElapsedTimeTask extends TimerTask {

    ElapsedTimeTask(SessionController sessioncontroller, long l) {
        owner = sessioncontroller;
        startTime = l;
    }

    @Override
    public void run() {
        // Uses the scheduled rather than the actual run time. For example, 65,400 ms after start
        // gives 65, because integer division truncates.
        owner.elapsedSeconds = (int)((scheduledExecutionTime() - startTime) / 1000L);
        MessageDialogs.invokeLater(new Runnable() {

            @Override
            public void run() {
                owner.frame.getStatusBar().showElapsedTime(owner.elapsedSeconds);
            }

            final ElapsedTimeTask outer;

            {
                outer = ElapsedTimeTask.this;
            }
        });
    }

    final long startTime;
    final SessionController owner;
}
