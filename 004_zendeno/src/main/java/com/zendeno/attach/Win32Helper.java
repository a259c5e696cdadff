package com.zendeno.attach;

/**
 * Windows-only calls of the profiler's native attach library, which AgentLoader.loadNativeLibrary
 * loads on Windows. Other platforms never reach them.
 */
public class Win32Helper {

    /**
     * The 8.3 short form of a path, which has no spaces.
     */
    public static native String toShortPathName(String path);

    public static native String getTempPath();
}
