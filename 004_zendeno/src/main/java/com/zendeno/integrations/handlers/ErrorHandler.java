package com.zendeno.integrations.handlers;

/**
 * Shows the IDE side's errors to the user.
 */
public interface ErrorHandler {
    void showError(String message, Exception exception);
}
