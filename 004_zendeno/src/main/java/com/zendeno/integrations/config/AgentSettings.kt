/*
 * Reads os.name once and answers the platform checks from its prefix; also reports the current
 * process id.
 */
package com.zendeno.integrations.config

import com.zendeno.integrations.util.ProcessId

/**
 * The platform the IDE integration runs on.
 */
object AgentSettings {
    /**
     * Defaults to empty, so both checks give false when the property is absent.
     */
    private val osName = System.getProperty("os.name", "")

    @JvmStatic
    fun isWindows(): Boolean = osName.startsWith("Windows")

    @JvmStatic
    fun isMac(): Boolean = osName.startsWith("Mac")

    @JvmStatic
    fun getPid(): Int = ProcessId.getCurrentPid()
}
