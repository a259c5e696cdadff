package com.zendeno.frontend.settings;

import com.zendeno.config.GlobalConfig;
import com.zendeno.config.Session;

/**
 * Keeps a session's changed complexity methods in the saved configuration.
 */
public class ComplexitySettingsSync {
    private ComplexitySettingsSync() {
    }

    public static void update(Session session) {
        GlobalConfig config = GlobalConfig.getInstance();
        config.addSession(session);
        config.save();
    }
}
