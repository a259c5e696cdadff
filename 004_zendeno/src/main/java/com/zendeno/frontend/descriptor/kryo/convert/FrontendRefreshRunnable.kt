/*
 * Wraps a call to the controller's refresh in a Runnable so that it can be handed to an executor
 * or thread.
 */
package com.zendeno.frontend.descriptor.kryo.convert

import com.zendeno.frontend.FrontendController

internal class FrontendRefreshRunnable (private val controller: FrontendController) : Runnable {
    override fun run() {
        controller.refresh()
    }
}
