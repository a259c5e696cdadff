/*
 * Resolves where the installation's directories and files live, or where they live in a
 * development tree, and keeps the results in static fields that the getters return. initialize
 * calls initPaths first. initPaths sets installDir, baseDir, libDir and the related paths, loads
 * an attach provider jar from libDir and resolves the JVM temp directory. initPlatformFiles then
 * uses installDir to find the platform binary directories and passes the production dir and a
 * config to FrameworkPaths and Platform. The temp directory is read and written through a
 * reflected static field of PerfDataFile, and the methods that touch it synchronize on the class
 * so their lookups and writes don't interleave.
 */
package com.zendeno.attach;

import com.ejt.framework.util.ArchSuffixHelper;
import com.ejt.framework.util.FrameworkPaths;
import com.ejt.framework.util.InstallLocator;
import com.exe4j.runtime.util.ResourceHelper;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.util.ReflectionHelper;
import com.zendeno.common.CommonConfig;
import com.zendeno.common.Platform;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import sun.jvmstat.perfdata.monitor.protocol.local.PerfDataFile;

public class AgentPaths {

    public static final String BIN_DIR_NAME = "bin";

    private static final String PROBE_DIR_NAME = "probe";

    public static final String BASE_DIR_PROPERTY = "zendeno.baseDir";

    /**
     * Set from InstallLocator; it chooses between the development-tree layout and the installed
     * layout throughout initPaths and in getProductionFile.
     */
    private static boolean devMode;

    private static File installDir;
    private static File baseDir;
    private static File jreDir;

    private static File integrationsDir;
    private static File libDir;
    private static File distDir;
    private static File testResourcesDir;
    private static File javadocDir;
    private static File apiDir;
    private static File binDir;
    private static File agentJar;

    private static File platformBinDir;
    private static File altPlatformBinDir;

    /**
     * Reflected PerfDataFile.tmpDirName, or null if the lookup failed; tmpDirFieldLookedUp keeps a
     * failed lookup from being retried.
     */
    private static Field tmpDirField;
    private static boolean tmpDirFieldLookedUp;

    /**
     * tmpDir holds the temp directory as resolved at startup; effectiveTmpDir is the same path
     * with a numeric last element removed on Windows.
     */
    private static String tmpDir;
    private static String effectiveTmpDir;

    public static void initialize() throws AttachException {
        initPaths();
        initPlatformFiles();
    }

    public static File getInstallDir() {
        return installDir;
    }

    public static boolean isDevMode() {
        return devMode;
    }

    public static File getLibDir() {
        return libDir;
    }

    public static File getDistDir() {
        return distDir;
    }

    public static File getTestDir() {
        return testResourcesDir;
    }

    public static File getJavadocDir() {
        return javadocDir;
    }

    public static File getApiDir() {
        return apiDir;
    }

    public static File getBinDir() {
        return binDir;
    }

    public static File getAgentJar() {
        return agentJar;
    }

    public static File getJreDir() {
        return jreDir;
    }

    public static File getIntegrationsDir() {
        return integrationsDir;
    }

    /**
     * In dev mode this returns baseDir itself and ignores productionFile; otherwise it returns
     * baseDir/production/<productionFile>.
     */
    public static File getProductionFile(String productionFile) {
        if (devMode)
            return baseDir;
        return new File(baseDir + File.separator + "production" + File.separator + productionFile);
    }

    public static File getProbeDir() {
        return new File(getLibDir(), PROBE_DIR_NAME);
    }

    /**
     * alt selects the directory resolved from Platform.getPlatformDirName(true), which is null
     * when that directory does not exist.
     */
    public static File getPlatformBinDir(boolean alt) {
        if (alt)
            return altPlatformBinDir;
        return platformBinDir;
    }

    private static void initPaths() {
        // The locator values are read first so that the system property below can replace them.
        InstallLocator locator = InstallLocator.forClass(AgentPaths.class);
        devMode = locator.isDevMode();
        installDir = locator.getInstallDir();
        baseDir = locator.getBaseDir();

        // A set zendeno.baseDir overrides both installDir and baseDir, before the layout
        // adjustments below are applied.
        String baseDirProp = System.getProperty(BASE_DIR_PROPERTY);
        if (baseDirProp != null) {
            installDir = new File(baseDirProp);
            baseDir = installDir;
        }

        // In dev mode agent.jar sits directly in installDir; in the installed layout it is placed
        // relative to baseDir.
        if (devMode) {
            agentJar = new File(installDir, "agent.jar");
        }
        else {
            try {
                // Unless installDir is already named java, both directories move two levels up. If
                // canonicalizing fails, the error is printed and each path keeps whatever was
                // assigned before the failure.
                if (!installDir.getName().equals("java")) {
                    installDir = new File(installDir, "../..").getCanonicalFile();
                    baseDir = new File(baseDir, "../..").getCanonicalFile();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // agentJar becomes baseDir/../../dist/bin/agent.jar, resolved against baseDir after
            // any adjustment above.
            String relativePath = "../../dist/" + BIN_DIR_NAME + File.separator;
            agentJar = new File(baseDir, relativePath + "agent.jar");
        }
        try {
            if (devMode) {
                // In dev mode every path hangs off installDir's parent and is canonicalized. An
                // IOException here is turned into a RuntimeException by the outer catch.
                integrationsDir = new File(installDir, "../integrations").getCanonicalFile();
                libDir = new File(installDir, "../lib").getCanonicalFile();
                distDir = new File(installDir, "..").getCanonicalFile();
                testResourcesDir = new File(distDir, "test");
                apiDir = new File(distDir, "api");
                binDir = new File(distDir, BIN_DIR_NAME);
                javadocDir = new File(distDir, "api/javadoc");
            }
            else {
                // In the installed layout these paths stay relative until the inner block
                // canonicalizes them. If that block fails partway, the remaining paths keep their
                // relative form or stay unset, and the failure is swallowed.
                integrationsDir = new File(baseDir, "../../dist/integrations");
                libDir = new File(baseDir, "../../lib");
                distDir = new File(baseDir, "../../dist");
                testResourcesDir = new File(baseDir, "../../modules/integration_test/testResources/gui");
                try {
                    apiDir = new File(baseDir, "../gradle/zendeno/agent/libs").getCanonicalFile();
                    binDir = new File(installDir, "../../dist/" + BIN_DIR_NAME).getCanonicalFile();
                    distDir = distDir.getCanonicalFile();
                    testResourcesDir = testResourcesDir.getCanonicalFile();
                    javadocDir = new File(installDir, "../help/javadoc").getCanonicalFile();
                }
                catch (IOException e) {
                    // ignore
                }
                // ResourceHelper is given the runtime dir only in the installed layout.
                ResourceHelper.setRuntimeDir(new File(distDir, ".install4j"));

            }
        }
        catch (IOException e) {
            throw new RuntimeException("Missing directory " + e.getMessage());
        }

        try {
            // jreDir is kept only if ../jre canonicalizes and contains a bin directory; otherwise
            // it is null, so getJreDir can return null.
            jreDir = new File(installDir, "../jre").getCanonicalFile();
        }
        catch (IOException e) {
            jreDir = null;
        }

        if (jreDir != null && !(new File(jreDir, "bin").exists())) {
            jreDir = null;
        }

        // This must run after libDir is set, because the provider jar is looked up beneath libDir.
        loadAttachProvider();
    }

    private static void loadAttachProvider() {
        String platform = Platform.getPlatformName();
        // The jar name carries the suffix that ArchSuffixHelper gives for the platform. A missing
        // jar is skipped, and any error while loading it is swallowed.
        File file = new File(libDir, "attachProviders" + File.separator + "attachProvider" + ArchSuffixHelper.getSuffix(platform) + ".jar");

        if (file.exists()) {
            try {
                AttachProviderLoader.load(file.getCanonicalFile());
            }
            catch (Throwable ignored) {
            }
        }

        // The temp dir is resolved whether or not a provider jar was loaded.
        resolveTmpDir();
    }

    private static synchronized void resolveTmpDir() {
        Object obj;

        // When java.io.tmpdir was given on the command line, the PerfDataFile field is overwritten
        // with the platform default instead of being read. tmpDir is then filled in by the null
        // check below.
        if (hasTmpDirJvmArg()) {
            setTmpDir(getDefaultTmpDir());
        }
        else {
            Field f = getTmpDirField();
            if (f != null) {
                try {
                    obj = f.get(null);
                    if (obj instanceof String) {
                        tmpDir = (String)obj;
                    }
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        if (tmpDir == null) {
            tmpDir = getDefaultTmpDir();
        }

        effectiveTmpDir = tmpDir;
        // On Windows, a last path element that parses as an integer is removed: for example
        // C:\Temp\2 gives C:\Temp. A non-numeric name leaves effectiveTmpDir equal to tmpDir.
        if (Platform.CURRENT.isWindows()) {
            try {
                File f = new File(tmpDir);
                Integer.parseInt(f.getName());
                effectiveTmpDir = f.getParentFile().getAbsolutePath();
            }
            catch (NumberFormatException e) {
                // ignore
            }
        }
    }

    public static synchronized String getTmpDir() {
        return tmpDir;
    }

    /**
     * This writes the static PerfDataFile field, not tmpDir, so getTmpDir keeps returning the
     * startup value. It returns false when the field is unavailable or when the write throws.
     */
    public static synchronized boolean setTmpDir(String newTmpDir) {
        try {
            Field f = getTmpDirField();
            if (f == null) {
                return false;
            }
            f.set(null, newTmpDir);
            return true;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The lookup runs at most once per class load; later calls return the cached field or null.
     */
    private static synchronized Field getTmpDirField() {
        if (!tmpDirFieldLookedUp) {
            tmpDirFieldLookedUp = true;

            try {
                Field tmpDirNameField = PerfDataFile.class.getField("tmpDirName");
                ReflectionHelper.makeAccessible(tmpDirNameField);

                boolean finalField = Modifier.isFinal(tmpDirNameField.getModifiers());

                // If the field is final, its FINAL bit is cleared through Field.modifiers so that
                // setTmpDir can write to it. Any failure is printed and leaves tmpDirField null.
                if (finalField) {
                    System.err.println(PerfDataFile.class.getName() + " has unexpected final field");
                    Field modifiersField = Field.class.getDeclaredField("modifiers");
                    ReflectionHelper.makeAccessible(modifiersField);
                    modifiersField.setInt(tmpDirNameField, tmpDirNameField.getModifiers() & ~Modifier.FINAL);
                }

                tmpDirField = tmpDirNameField;
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return tmpDirField;
    }

    /**
     * Scans the raw JVM input arguments for any mention of java.io.tmpdir, such as
     * -Djava.io.tmpdir=/x. If the arguments cannot be read, the result is false.
     */
    private static boolean hasTmpDirJvmArg() {
        try {
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            List<String> jvmArgs = runtimeMXBean.getInputArguments();
            for (String arg : jvmArgs) {
                if (arg.contains("java.io.tmpdir")) {
                    return true;
                }
            }
        }
        catch (Throwable ignored) {
            // ignore
        }
        return false;
    }

    private static void initPlatformFiles() throws AttachException {
        // When not loaded from a JAR, the development tree is searched for the platform directory
        // at ../../dist/bin under installDir first, then at dist/bin.
        String platform = Platform.getPlatformDirName(false);
        if (!AgentEnvironment.isLoadedFromJAR()) {
            try {
                platformBinDir = new File(installDir, "../../dist/bin/" + platform).getCanonicalFile();
                if (!platformBinDir.exists()) {
                    platformBinDir = new File(installDir, "dist/bin/" + platform).getCanonicalFile();
                    if (!platformBinDir.exists()) {
                        throw new RuntimeException("Directory " + platformBinDir.toString() + " does not exist.");
                    }
                }
            }
            catch (IOException e) {
                throw new RuntimeException("Directory " + platformBinDir.toString() + " could not be resolved.");
            }
            try {
                // Errors while resolving the alternate directory are ignored; the check further
                // down sets it to null if it does not exist.
                altPlatformBinDir = new File(installDir, "../../dist/bin/" + Platform.getPlatformDirName(true)).getCanonicalFile();
                if (!altPlatformBinDir.exists()) {
                    altPlatformBinDir = new File(installDir, "dist/bin/" + Platform.getPlatformDirName(true)).getCanonicalFile();
                }
            }
            catch (IOException e) {
                // ignore
            }
        }
        else {
            // When loaded from a JAR, the platform directory must sit directly under installDir.
            File platformDir = new File(installDir, platform);
            if (!platformDir.exists()) {
                // The unknown platform gets its own error, with the OS name and architecture
                // printed to stderr.
                if (platform.equals("unknown")) {
                    System.err.println("OS-NAME: " + Platform.OS_NAME);
                    System.err.println("OS-ARCH: " + Platform.OS_ARCH);
                    throw new AttachException("Profiling not supported", "The platform you are running on is currently not supported for profiling.\nOS-NAME: " + Platform.OS_NAME + "\n" + "OS-ARCH: " + Platform.OS_ARCH);
                }
                    System.out.println(platformDir.getPath());
                throw new AttachException("Wrong target platform for installation",
                        "The ZendeNo distribution you have installed is not intended for the\n"
                                + "platform you are running on. The directory\n\n"
                                + platformDir.getPath()
                                + "\n\n"
                                + "must exist in your ZendeNo installation. "
                                + "Profiling will not work on this machine.");
            }
            platformBinDir = platformDir;
            altPlatformBinDir = new File(installDir, Platform.getPlatformDirName(true));
        }

        // An alternate directory that does not exist becomes null, and that null is what
        // getPlatformBinDir(true) returns.
        if (!altPlatformBinDir.exists())
            altPlatformBinDir = null;

        // The production dir comes from getProductionFile, so in dev mode it is baseDir itself.
        // The new CommonConfig reaches Platform through FrameworkPaths.
        FrameworkPaths.setProductionDir(getProductionFile(Platform.getProductionName()));
        FrameworkPaths.setConfig(new CommonConfig());
        Platform.setConfig(FrameworkPaths.getConfig());
    }

    public static String getEffectiveTmpDir() {
        return effectiveTmpDir;
    }

    /**
     * On Windows the lookup falls back through TMP, TEMP, USERPROFILE, the Win32 temp path,
     * SystemRoot and finally c:\windows. macOS uses TMPDIR or /tmp, and every other platform gets
     * /tmp.
     */
    public static String getDefaultTmpDir() {
        if (Platform.CURRENT.isWindows()) {
            String tmp = System.getenv("TMP");
            if (tmp == null) {
                tmp = System.getenv("TEMP");
            }
            if (tmp == null) {
                tmp = System.getenv("USERPROFILE");
            }
            if (tmp == null) {
                try {
                    tmp = Win32Helper.getTempPath();
                }
                catch (Throwable ignored) {
                    // ignore
                }
            }
            if (tmp == null) {
                tmp = System.getenv("SystemRoot");
            }
            if (tmp == null) {
                tmp = "c:\\windows";
            }
            return tmp;
        }
        if (Platform.CURRENT.isMacOs()) {
            String tmp = System.getenv("TMPDIR");
            if (tmp == null) {
                tmp = "/tmp";
            }
            return tmp;
        }
        return "/tmp";
    }

    /**
     * Carries a short title alongside the longer message; initPlatformFiles throws it for an
     * unsupported platform and for a missing platform directory.
     */
    public static class AttachException extends Exception {

        private String title;

        public AttachException(String title, String message) {
            super(message);
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
