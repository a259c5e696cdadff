package com.zendeno.integrations.ide

/**
 * Reassignable; loads the Windows helper library that lets the profiler take the foreground.
 * The plug-in sets it to load the library from its own folder; by default none is loaded.
 */
object WindowActivation {
    @JvmStatic
    var loader: () -> Boolean = { false }

    @JvmStatic
    fun current(): () -> Boolean = loader
}
