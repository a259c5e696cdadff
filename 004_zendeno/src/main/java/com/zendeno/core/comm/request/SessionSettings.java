package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.core.comm.response.DataResponse;

/**
 * The profiling settings of a session: sent to the agent when a connection opens, and sent back
 * by the agent with the settings it actually runs with.
 */
public class SessionSettings extends DataResponse implements RequestParameters {
    private final String config;
    private final int sessionId;

    /**
     * @param config the session's configuration as config XML
     */
    public SessionSettings(String config, int sessionId) {
        this.config = config;
        this.sessionId = sessionId;
    }

    public String getConfig() {
        return config;
    }

    public int getSessionId() {
        return sessionId;
    }
}
