package com.zendeno.integrations.ide

import com.zendeno.integrations.agent.AgentSettings
import com.zendeno.integrations.util.ForegroundWindow

/**
 * Reassignable; by default asks whether the agent's process may set the foreground window.
 */
var enabledCheck: () -> Boolean = { ForegroundWindow.instance.allowSetForegroundWindow(AgentSettings.getPid()) }
