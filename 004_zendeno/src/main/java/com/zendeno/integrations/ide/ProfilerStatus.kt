/*
 * Holds a replaceable check; by default it lets the agent's process set the foreground window.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.config.AgentSettings
import com.zendeno.integrations.util.ForegroundWindow

object ProfilerStatus {
    var enabledCheck: () -> Boolean = { ForegroundWindow.allowSetForegroundWindow(AgentSettings.getPid()) }
}
