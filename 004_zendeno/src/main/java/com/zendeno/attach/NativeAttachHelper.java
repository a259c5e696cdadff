package com.zendeno.attach;

/**
 * Windows-only calls of the profiler's native attach library, which AgentLoader.loadNativeLibrary
 * loads on Windows. Other platforms never reach them.
 */
class NativeAttachHelper {
    static final String LIBRARY_NAME = "attachhelper";

    /**
     * Starts the command line in the session and with the account of the process; returns a
     * Windows error code, 0 for success.
     */
    static native long startAsUser(int pid, String commandLine);

    /**
     * Non-zero when the process may access the file with the given access mask.
     */
    static native long checkAccess(int pid, String path, int accessMask);

    static native int getCurrentProcessId();

    static native void setEnvironmentVariable(String name, String value);
}
