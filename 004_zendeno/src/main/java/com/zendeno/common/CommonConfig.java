package com.zendeno.common;

import com.ejt.framework.util.FrameworkPaths;

/**
 * The profiler's configuration as the framework and the platform helpers share it.
 */
public class CommonConfig {

    /**
     * Gives the framework a configuration unless it has one, and hands the same one to Platform.
     */
    public static void init() {
        if (FrameworkPaths.getConfig() == null) {
            FrameworkPaths.setConfig(new CommonConfig());
        }
        Platform.setConfig(FrameworkPaths.getConfig());
    }
}
