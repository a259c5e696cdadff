package com.zendeno.core.heap;

import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.ViewManager;

/**
 * The heap side of a session: ready once its session has data to show.
 */
public class HeapSession {
    private final SessionController controller;

    public HeapSession(ViewManager viewManager, SessionController controller) {
        this.controller = controller;
    }

    public boolean isReady() {
        return controller.isConnected();
    }
}
