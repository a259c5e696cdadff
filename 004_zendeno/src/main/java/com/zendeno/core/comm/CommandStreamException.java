package com.zendeno.core.comm;

/**
 * The stream of commands to the agent broke, so a request could not be sent or answered.
 */
public class CommandStreamException extends RuntimeException {
    public CommandStreamException(String message) {
        super(message);
    }
}
