package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command
import java.net.Socket

/**
 * One side's end of the IDE link: the handshake, then commands in both directions.
 */
interface CommandSerializer {
    /** The profiler's handshake; throws ConnectionRefusedException if no version fits. */
    fun initFromZendeNo(socket: Socket): Capabilities

    /** The IDE's handshake; false if the profiler refused the connection. */
    fun initFromIDE(socket: Socket, capabilities: Capabilities): Boolean

    fun writeCommand(command: Command)

    fun readCommand(): Command?

    fun invalidateClassCache(ids: Collection<Long>)

    /** The arguments that make a started profiler connect back to this port. */
    fun getZendeNoArguments(port: Int): List<String>
}
