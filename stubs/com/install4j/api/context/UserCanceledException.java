package com.install4j.api.context;

/**
 * Stand-in for the installer runtime's exception (not available here): the user called off an
 * installer action.
 */
public class UserCanceledException extends Exception {

    public UserCanceledException(String message) {
        super(message);
    }
}
