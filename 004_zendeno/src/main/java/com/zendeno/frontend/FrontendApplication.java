package com.zendeno.frontend;

import com.ejt.framework.util.InstallLocator;
import com.zendeno.common.CommonConfig;
import com.zendeno.common.CommonSettings;
import com.zendeno.config.jvm.JvmInstallation;

import java.io.File;

/**
 * The profiler's front end as a whole: its configuration and its installation.
 */
public class FrontendApplication {
    /** The build, in the names of the agent archives' cache and remote folders. */
    public static final String BUILD_TAG = "b1";

    private static final FrontendApplication INSTANCE = new FrontendApplication();

    private File installDir;
    private boolean headless;
    private File logFile;
    private File lastSavedSnapshot;

    public static FrontendApplication getInstance() {
        return INSTANCE;
    }

    /**
     * The first step of every start: the shared configuration.
     */
    public static void configure() {
        CommonConfig.init();
    }

    /**
     * Finds the installation: the folder above the one the front end's classes or JAR lie in.
     */
    public static void prepareEnvironment() {
        INSTANCE.installDir = InstallLocator.forClass(FrontendApplication.class).getInstallDir().getParentFile();
    }

    /**
     * The folder bin/<platform descriptor> of the installation, which holds the agent library for
     * the JVM's bitness on this platform; null when the agent is not built for this platform.
     */
    public File getPlatformDir(JvmInstallation jvm) {
        CommonSettings settings = CommonSettings.get();
        if (settings == null)
            return null;
        return new File(installDir, "bin" + File.separator + settings.getDescriptor(jvm.is64Bit()));
    }

    /**
     * @return whether the profiler runs without its window, with no dialogs
     */
    public boolean isHeadless() {
        return headless;
    }

    public void setHeadless(boolean headless) {
        this.headless = headless;
    }

    /**
     * @return the file that stdout and stderr go to, or null if they go to the terminal
     */
    public File getLogFile() {
        return logFile;
    }

    /**
     * Called when a session has saved a snapshot; without a window the file is printed.
     */
    public void snapshotSaved(File file) {
        lastSavedSnapshot = file;
        if (headless) {
            System.out.println("Snapshot saved: " + file);
        }
    }

    public File getLastSavedSnapshot() {
        return lastSavedSnapshot;
    }
}
