package com.zendeno.integrations.util

import java.lang.management.ManagementFactory

object ProcessId {
    @JvmStatic
    fun getCurrentPid(): Int {
        try {
            // The runtime name starts with the process id, followed by '@'
            val name = ManagementFactory.getRuntimeMXBean().name
            val at = name.indexOf('@')
            if (at > 0) {
                return name.substring(0, at).toInt()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // 0 means no id: nothing before '@', or that part is not an integer.
        return 0
    }
}
