package com.zendeno.frontend;

import java.awt.EventQueue;

/**
 * Runs while a session that reconnects by itself is connected. When the session ends without the
 * window closing, it starts the session again once the agent listens anew.
 */
public class AutoReconnectThread extends Thread {
    private static final int RETRY_MS = 2000;

    private final FrontendController frame;

    public AutoReconnectThread(FrontendController frame) {
        super("auto reconnect");
        setDaemon(true);
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            // the session has ended
        }
        try {
            Thread.sleep(RETRY_MS);
        } catch (InterruptedException e) {
            return;
        }
        if (!frame.isClosing() && !frame.getSessionController().isTerminatedFromGui()) {
            EventQueue.invokeLater(() -> {
                if (!frame.isClosing() && !frame.getSessionController().isConnected()) {
                    frame.startSession();
                }
            });
        }
    }
}
