package com.zendeno.integrations.commands;

/**
 * The profiler's process id, so that the IDE can let it take the foreground.
 */
public class PidCommand extends Command {
    @Serialize
    private int pid;

    private PidCommand() {
    }

    public PidCommand(int pid) {
        this.pid = pid;
    }

    public int getPid() {
        return pid;
    }
}
