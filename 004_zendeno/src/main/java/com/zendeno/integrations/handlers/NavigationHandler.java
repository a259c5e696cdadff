package com.zendeno.integrations.handlers;

import com.zendeno.integrations.commands.NavigationCommand;

/**
 * Opens a class's source in the IDE.
 */
public interface NavigationHandler {
    /**
     * @return false if the IDE could not locate the class
     */
    boolean navigateTo(NavigationCommand command);
}
