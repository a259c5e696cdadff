package com.zendeno.integrations.commands;

/**
 * A message between the IDE and the profiler, about one profiling session.
 */
@Serialize
public abstract class Command {
    @Serialize
    private String sessionId;

    protected Command() {
    }

    protected Command(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
