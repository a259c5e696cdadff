package com.zendeno.core.comm;

import java.util.Timer;

/**
 * The timer of a timed recording: whether it runs, and calling it off.
 */
public class RecordingTimer {
    private Timer timer;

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
