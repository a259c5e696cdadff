/*
 * Declares natives backed by a Windows helper DLL for foreground permission, short path names and
 * a pid check. loadNativeLibrary must succeed before these natives are usable. It picks the 32- or
 * 64-bit DLL by os.arch and looks in the agent directory, then in its lib folder. allowForeground
 * and getShortPath guard their calls: off Windows they do nothing or fall back, and they print
 * native failures instead of throwing.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.config.AgentSettings
import com.zendeno.integrations.ide.ProfilerStatus
import java.io.File

@Suppress("MemberVisibilityCanPrivate")
object ForegroundWindow {
    /**
     * Set on the first load call whatever the outcome, so a failed load is never retried and later
     * calls just return loaded.
     */
    private var loadAttempted = false
    private var loaded = false

    @JvmStatic
    private fun warmUp() {
    }

    val pid: Boolean get() = getPid0()

    internal fun allowSetForegroundWindow(pid: Int): Boolean = allowSetForegroundWindow0(pid)

    /**
     * Any os.arch containing 64, such as amd64, selects the 64-bit DLL. An absent property selects
     * 32.
     */
    private val is64Bit = System.getProperty("os.arch", "").contains("64")

    // Natives of the Windows helper library (winhelper32/64.dll)
    private external fun getPid0(): Boolean

    private external fun allowSetForegroundWindow0(pid: Int): Boolean

    private external fun getShortPathName0(longPath: String): String

    fun allowForeground(pid: Int, loadWin32Library: () -> Boolean) {
        // A pid of 0 is skipped. The caller-supplied loader runs only on Windows with a non-zero
        // pid and decides whether the native call is attempted.
        if (AgentSettings.isWindows() && pid != 0 && loadWin32Library()) {
            try {
                ForegroundWindow.allowSetForegroundWindow(pid)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    fun getShortPath(longPath: String): String {
        // The input path comes back unchanged off Windows, when ProfilerStatus.enabledCheck() is
        // false, or when the native call throws, for example UnsatisfiedLinkError if the DLL was
        // never loaded.
        val shortPath = if (!AgentSettings.isWindows()) {
            longPath
        } else {
            try {
                if (ProfilerStatus.enabledCheck()) getShortPathName0(longPath) else longPath
            } catch (t: Throwable) {
                t.printStackTrace()
                longPath
            }
        }
        return shortPath
    }

    @Synchronized
    fun loadNativeLibrary(agentPath: File?): Boolean {
        if (!loadAttempted) {
            loadAttempted = true
            if (agentPath != null) {
                try {
                    val dllFileName = "winhelper" + (if (is64Bit) "64" else "32") + ".dll"
                    var dllFile = File(agentPath, dllFileName)
                    // Example: on a 64-bit JVM it tries agentPath/winhelper64.dll, then
                    // agentPath/lib/winhelper64.dll. If neither exists, loaded stays false without
                    // an error.
                    if (!dllFile.isFile) {
                        dllFile = File(agentPath, "lib/$dllFileName")
                    }
                    if (dllFile.isFile) {
                        System.load(dllFile.absolutePath)
                        loaded = true
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
        return loaded
    }
}
