package com.zendeno.core.comm;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Stops a recording after a set time.
 */
public class RecordingTimer {
    private Timer timer;

    /**
     * Runs the stop job after the delay, in place of one that is pending.
     */
    public synchronized void start(long delayMs, Runnable stop) {
        cancel();
        timer = new Timer("recording timer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (RecordingTimer.this) {
                    timer = null;
                }
                stop.run();
            }
        }, delayMs);
    }

    public synchronized boolean isActive() {
        return timer != null;
    }

    public synchronized void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
