package com.zendeno.integrations.commands;

/**
 * The envelope of every command on the wire, so that its class travels with it.
 */
@Serialize
public class CommandData {
    @Serialize
    private Command command;

    private CommandData() {
    }

    public CommandData(Command command) {
        this.command = command;
    }

    public Command getCommand() {
        return command;
    }
}
