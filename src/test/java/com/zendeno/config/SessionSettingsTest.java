package com.zendeno.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.config.session.SessionType;
import com.zendeno.config.session.StartupOptions;
import com.zendeno.core.comm.request.SessionSettings;

import org.junit.jupiter.api.Test;

/**
 * The settings a session sends to the agent and reads back from it: an attach session compares
 * them with its own and takes over the agent's when they differ.
 */
class SessionSettingsTest {
    @Test
    void settingsSentToTheAgentReadBackAsTheSameSession() {
        Session session = new Session(7, "app", SessionType.LOCAL_ATTACH);
        session.setRecordingFilter("com.example.");
        SessionSettings settings = session.createSettings(new StartupOptions(true, false));

        Session echoed = GlobalConfig.parse(settings.getConfig()).getSession(String.valueOf(settings.getSessionId()));
        assertEquals("com.example.", echoed.getRecordingFilter());
        assertTrue(echoed.isRecordCpuOnStart());
        assertFalse(session.matches(echoed));

        session.applyFrom(echoed);
        assertTrue(session.matches(echoed));
    }

    @Test
    void textThatIsNoConfigIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> GlobalConfig.parse("not xml"));
    }
}
