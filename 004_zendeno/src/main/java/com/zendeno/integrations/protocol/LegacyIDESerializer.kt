package com.zendeno.integrations.protocol

import com.zendeno.integrations.ide.CommandSerializer
import com.zendeno.integrations.ide.ProfilerConnection

/**
 * The link to a profiler older than 9.9, which speaks only the first protocol version.
 */
class LegacyIDESerializer : CommandSerializer by ProfilerConnection(localVersion = ProfilerConnection.minVersion) {
    override fun getZendeNoArguments(port: Int): List<String> {
        val version = ProfilerConnection.minVersion.toString()
        return listOf(ProfilerConnection.ideFlag, port.toString(), version, version)
    }
}
