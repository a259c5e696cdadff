package com.zendeno.core.heap;

import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.ViewManager;

/**
 * The heap side of a session: ready once its session has data to show.
 */
public class HeapSession {
    private final ViewManager viewManager;
    private final SessionController controller;

    public HeapSession(ViewManager viewManager, SessionController controller) {
        this.viewManager = viewManager;
        this.controller = controller;
    }

    public ViewManager getViewManager() {
        return viewManager;
    }

    public boolean isReady() {
        return controller.isConnected();
    }
}
