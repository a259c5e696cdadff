package com.zendeno.app;

import java.io.File;

/**
 * The profiler's version and the folder of its user settings, the one that holds its config file
 * (the "zendeno.config" property names another file).
 */
public class AppInfo {
    public static final String VERSION = "10.0";

    private static final AppInfo INSTANCE = new AppInfo();

    public static AppInfo getInstance() {
        return INSTANCE;
    }

    public File getSettingsDir() {
        return new File(System.getProperty("zendeno.config",
                new File(System.getProperty("user.home"), ".zendeno/config.xml").getPath())).getAbsoluteFile().getParentFile();
    }
}
