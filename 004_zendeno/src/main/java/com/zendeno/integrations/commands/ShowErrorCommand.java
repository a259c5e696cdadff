package com.zendeno.integrations.commands;

/**
 * An error message for the other side to show.
 */
public class ShowErrorCommand extends Command {
    @Serialize
    private String message;

    private ShowErrorCommand() {
    }

    public ShowErrorCommand(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
