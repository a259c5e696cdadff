package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.Command

/**
 * Runnable that applies the function to the stored command when run.
 */
internal class CommandTask(private val function: (Command) -> Unit, private val owner: IdeSessionManager, private val command: Command) : Runnable {
    override fun run() {
        function.invoke(command)
    }
}
