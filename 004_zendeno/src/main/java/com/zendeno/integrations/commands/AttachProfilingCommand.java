package com.zendeno.integrations.commands;

/**
 * Attaches the profiler to a JVM running on this machine.
 */
public class AttachProfilingCommand extends AbstractProfilingCommand {
    @Serialize
    private int pid;

    private AttachProfilingCommand() {
    }

    public AttachProfilingCommand(String sessionId, String sessionName, boolean newWindow, int pid) {
        super(sessionId, sessionName, newWindow);
        this.pid = pid;
    }

    public int getPid() {
        return pid;
    }
}
