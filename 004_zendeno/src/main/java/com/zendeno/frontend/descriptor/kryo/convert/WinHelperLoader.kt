/*
 * Loads winhelper.dll from the framework library directory at most once per process and reports
 * whether that load succeeded.
 */
@file:JvmName("WinHelperLoader")

package com.zendeno.frontend.descriptor.kryo.convert

import com.ejt.framework.util.FrameworkPaths
import java.io.File

private var loadAttempted = false
private var loaded = false

@Synchronized
private fun loadNativeHelper(): Boolean {
    if (!loadAttempted) {
        val nativeDir = FrameworkPaths.getLibraryDir()
        if (nativeDir != null) {
            // The attempt is recorded only when a directory exists, so a null directory lets a
            // later call try again.
            loadAttempted = true
            val file = File(nativeDir, "winhelper.dll")
            try {
                System.load(file.absolutePath)
                loaded = true
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
    return loaded
}

val isNativeHelperLoaded: Boolean
    get() = loadNativeHelper()
