/*
 * Packages a command with the handler that receives it, so running the task invokes the handler.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.Command

internal class CommandTask<C : Command>(private val function: (C) -> Unit, private val owner: IdeSessionManager, private val command: C) : Runnable {
    override fun run() {
        function.invoke(command)
    }
}
