/*
 * Brings the application to the front on macOS by reflectively calling requestForeground(boolean),
 * either on java.awt.Desktop or on the eawt Application class, depending on OsUtil's Java version
 * check. Once requestForegroundMethod is set, the lookup is skipped and later calls only invoke it
 * on the cached receiver. Synchronization keeps lookup and cache consistent across threads. On
 * other systems nothing happens.
 */
package com.zendeno.integrations.util

import com.zendeno.agent.util.OsUtil
import com.zendeno.integrations.config.AgentSettings
import java.awt.Desktop
import java.lang.reflect.Method

@Suppress("MemberVisibilityCanPrivate")
object ForegroundActivator {
    private var requestForegroundMethod: Method? = null
    private var application: Any? = null

    @Synchronized
    fun requestForeground() {
        if (AgentSettings.isMac()) {
            try {
                if (requestForegroundMethod == null) {
                    // Newer JDKs offer requestForeground on Desktop, older ones only through Apple's eawt API
                    if (OsUtil.isJava9OrLater()) {
                        requestForegroundMethod = Desktop::class.java.getMethod("requestForeground", Boolean::class.java)
                        application = Desktop.getDesktop()
                    } else {
                        val applicationClass: Class<*> = Class.forName("com.apple.eawt.Application")
                        requestForegroundMethod =
                            applicationClass.getMethod("requestForeground", Boolean::class.java)
                        val getApplication: Method? = applicationClass.getMethod("getApplication")
                        // getApplication is static, so it is invoked with a null receiver.
                        application = getApplication?.invoke(null)
                    }
                }
                // If no method was found, the safe call skips the invocation.
                requestForegroundMethod?.invoke(application, false)
            } catch (nsme: NoSuchMethodException) {
                // Expected where the API is absent; the trace is printed only when system property
                // zendeno.debugMacActivation is true.
                if (java.lang.Boolean.getBoolean("zendeno.debugMacActivation")) {
                    nsme.printStackTrace()
                }
            } catch (t: Throwable) {
                // Any other failure, such as a missing eawt class or an error raised during
                // invocation, is printed and swallowed, so the caller is unaffected.
                t.printStackTrace()
            }
        }
    }
}
