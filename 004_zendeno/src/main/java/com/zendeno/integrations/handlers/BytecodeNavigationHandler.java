package com.zendeno.integrations.handlers;

import com.zendeno.integrations.commands.NavigationCommand;

/**
 * Opens a class's bytecode in the IDE.
 */
public interface BytecodeNavigationHandler {
    /**
     * @return false if the IDE could not locate the class
     */
    boolean navigateToBytecode(NavigationCommand command);
}
