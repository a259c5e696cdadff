package com.zendeno.core.comm.event;

import com.zendeno.core.comm.request.SessionSettings;
import com.zendeno.core.comm.response.LoadInfo;

/**
 * Answers the agent's description of the profiled program with the settings to profile it with.
 */
public interface LoadInfoHandler {
    /**
     * @return the settings to send, or null to cancel the connection
     */
    SessionSettings handleLoadInfo(LoadInfo loadInfo);
}
