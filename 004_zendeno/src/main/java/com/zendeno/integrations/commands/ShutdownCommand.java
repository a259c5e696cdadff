package com.zendeno.integrations.commands;

/**
 * The profiler is exiting.
 */
public class ShutdownCommand extends Command {
    public ShutdownCommand() {
    }
}
