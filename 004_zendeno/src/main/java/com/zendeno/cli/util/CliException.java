package com.zendeno.cli.util;

/**
 * A command-line tool failed; the tool prints it and exits with status 1.
 */
public class CliException extends Exception {

    public CliException(String message, Throwable cause) {
        super(message, cause);
    }
}
