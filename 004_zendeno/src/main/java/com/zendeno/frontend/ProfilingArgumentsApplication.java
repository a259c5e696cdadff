/*
 * A command-line tool that prints the JVM arguments for loading the profiling agent, as one stdout
 * line starting with "VMARGS: ". "local" checks a Java home on this machine, finds the platform's
 * agent library and can cache the result. "remote" builds the arguments from a platform
 * descriptor, vendor, version and flags. "platforms" lists the descriptors. Both argument modes
 * end in buildVmArgs, which looks up vendor, version, mode and interface in the VendorRegistry.
 * Errors exit with status 1, and uncaught throwables are also logged to a temporary file.
 */
package com.zendeno.frontend;

import com.zendeno.attach.Win32Helper;
import com.zendeno.common.CommonSettings;
import com.zendeno.common.Platform;
import com.zendeno.config.jvm.JvmInstallation;
import com.zendeno.config.registry.InterfaceInfo;
import com.zendeno.config.registry.JvmMode;
import com.zendeno.config.registry.VendorInfo;
import com.zendeno.config.registry.VendorRegistry;
import com.zendeno.config.registry.VersionInfo;
import com.zendeno.frontend.jvms.JvmLookupException;
import com.zendeno.frontend.jvms.check.home.JavaHomeChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class ProfilingArgumentsApplication {
    /**
     * Callers can search stdout for this prefix. Both the cached path and buildVmArgs print it
     * before the arguments.
     */
    private static final String VMARGS_PREFIX = "VMARGS: ";

    public static void main(String[] args) {
        FrontendApplication.configure();

        try {
            // printUsage exits with status 1, so args[0] below is only read when at least one
            // argument exists.
            if (args.length == 0)
                printUsage();

            switch (args[0]) {
            case "local":
                runLocal(args);
                break;
            case "remote":
                runRemote(args);
                break;
            case "platforms":
                printPlatforms();
                break;
            default:
                printUsage();
            }

        }
        catch (Throwable t) {
            try {
                // The trace goes to a new temp file whose name starts "zendeno_arguments_error"
                // and ends "log". Failures while writing it are ignored, so the trace still
                // reaches stderr and the exit status stays 1.
                PrintWriter out = new PrintWriter(File.createTempFile("zendeno_arguments_error", "log"));
                t.printStackTrace(out);
                out.close();
            }
            catch (Throwable ignored) {
                // ignore
            }

            t.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }

    private static void runLocal(final String[] args) {
        if (args.length < 2)
            printUsage();

        // This is the index of the token before the Java home: 0 without -usecache and 1 with it.
        // The home is therefore args[1] or args[2].
        int firstArg = 0;

        final boolean useCache;
        final File cacheFile;
        final Properties cache;
        if (args[1].equals("-usecache")) {
            useCache = true;
            firstArg++;
            cacheFile = new File(System.getProperty("java.io.tmpdir"), "zendeno_arguments_cache.properties");
            cache = loadCache(cacheFile);
        }
        else {
            useCache = false;
            cacheFile = null;
            cache = null;
        }

        File javaHome = new File(args[firstArg + 1]);
        // On a cache hit the arguments are already printed and nothing else runs.
        // prepareEnvironment and the Java home check happen only on a miss.
        if (!useCache || !tryCachedArguments(cache, javaHome)) {
            FrontendApplication.prepareEnvironment();

            final JvmInstallation jvm = new JvmInstallation();
            jvm.setJavaHome(javaHome.getPath());

            final JavaHomeChecker checker = new JavaHomeChecker(jvm, false);
            checker.setVerbose(true);
            checker.setCheckVersion(true);
            checker.run();

            // When the given directory fails the check, its "jre" subdirectory is tried with the
            // same checker.
            if (!checker.isValid()) {
                jvm.setJavaHome(new File(javaHome, "jre").getPath());
                checker.run();
            }

            if (!checker.isValid()) {
                Exception error = checker.getError();
                System.err.println("Java home \"" + javaHome.getPath() + "\" could not be checked.");
                if (error != null)
                    error.printStackTrace(System.err);
                // Exits here when neither directory passes, printing the checker's error if it has
                // one.
                System.exit(1);
            }

            JvmSupport.JvmInfo jvmInfo = createJvmInfo(jvm);

            File platformHome = FrontendApplication.getInstance().getPlatformDir(jvm);
            if (platformHome == null) {
                System.err.println("This platform is not supported.");
                System.exit(1);
            }

            // on Windows, the short path form of the platform directory is used
            if (Platform.CURRENT.isWindows())
                platformHome = new File(Win32Helper.toShortPathName(platformHome.getPath()));
            // The agent file name is derived from this JVM's profiling library name by the current
            // platform's CommonSettings.
            File agentLibrary = new File(platformHome, CommonSettings.get().getAgentName(jvmInfo.getLibrary().getName()));

            String vmargs = buildVmArgs(jvm, CommonSettings.get(), jvm.is64Bit(), agentLibrary.getPath());
            // The printed argument string is stored under the home's path-and-timestamp key, and
            // the whole cache is written back.
            if (useCache) {
                cache.put(cacheKey(javaHome), vmargs);
                saveCache(cache, cacheFile);
            }
        }
    }

    private static JvmSupport.JvmInfo createJvmInfo(JvmInstallation jvm) {
        try {
            return new JvmSupport.JvmInfo(jvm);
        }
        catch (JvmLookupException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        // Never reached at run time, since System.exit does not return.
        return null;
    }

    private static Properties loadCache(File cacheFile) {
        Properties properties = new Properties();
        // A missing or unreadable cache file leaves the properties empty, so every lookup misses
        // and the arguments are rebuilt.
        if (cacheFile.exists()) {
            try (FileInputStream in = new FileInputStream(cacheFile)) {
                properties.load(in);
            }
            catch (IOException ignored) {
                // ignore
            }
        }
        return properties;
    }

    private static void saveCache(Properties properties, File cacheFile) {
        // A write failure is ignored. The run still succeeds, but the cache is not updated.
        try (FileOutputStream out = new FileOutputStream(cacheFile)) {
            properties.store(out, "zendeno arguments cache");
        }
        catch (IOException ignored) {
            // ignore
        }
    }

    private static boolean tryCachedArguments(Properties properties, File javaHome) {
        String key = cacheKey(javaHome);
        // Prints the stored string with the same prefix buildVmArgs uses, so a cached answer looks
        // like a fresh one.
        String javaArgs = (String) properties.get(key);
        if (javaArgs == null)
            return false;

        System.out.print(VMARGS_PREFIX);
        System.out.println(javaArgs);
        return true;
    }

    private static String cacheKey(File javaHome) {
        // The key joins the home path and the java binary's modification time: "/opt/jdk" with
        // time 12345 gives "/opt/jdk_12345". Replacing the binary changes the key, so old entries
        // stop matching.
        long modified = javaBinaryTimestamp(javaHome);
        return javaHome.getPath() + '_' + modified;
    }

    private static long javaBinaryTimestamp(File javaHome) {
        File javaBinary;

        // Probes five locations in this order, Windows names first, and uses the first that
        // exists. If none is found the time is 0, which gives keys like "/opt/jdk_0".
        javaBinary = new File(javaHome, "bin/java.exe");
        if (javaBinary.exists())
            return javaBinary.lastModified();

        javaBinary = new File(javaHome, "jre/bin/java.exe");
        if (javaBinary.exists())
            return javaBinary.lastModified();

        javaBinary = new File(javaHome, "bin/java");
        if (javaBinary.exists())
            return javaBinary.lastModified();

        javaBinary = new File(javaHome, "jre/bin/java");
        if (javaBinary.exists())
            return javaBinary.lastModified();

        javaBinary = new File(javaHome, "java");
        if (javaBinary.exists())
            return javaBinary.lastModified();

        return 0;
    }

    /**
     * Nothing local is inspected; the agent path uses the target platform's separators and starts
     * at cs.variableReference("ZENDENO_HOME").
     */
    private static void runRemote(String[] args) {
        // Five values must follow the mode word; with fewer, printUsage exits with status 1.
        if (args.length < 6)
            printUsage();

        FrontendApplication.prepareEnvironment();

        String platform = args[1];

        String vendor = args[2];
        String version = args[3];
        // Boolean.valueOf gives true only for "true" in any letter case. Any other text, such as
        // "yes", gives false.
        boolean jre = Boolean.valueOf(args[4]);
        boolean classic = Boolean.valueOf(args[5]);

        JvmInstallation jvm = new JvmInstallation();
        jvm.setVendor(vendor);
        jvm.setVersion(version);
        jvm.setJre(jre);

        // A VM mode is set only for 1.3 versions whose installation supports VM modes: "classic"
        // when requested, otherwise "interpreted".
        if (version.startsWith("1.3") && jvm.supportsVmModes()) {
            if (classic)
                jvm.setVmMode("classic");
            else
                jvm.setVmMode("interpreted");
        }

        InterfaceInfo ii;
        // Versions starting "1.5" use the JVMTI10 interface and all others use JVMTI11. This
        // interface only supplies the agent file name; buildVmArgs looks up its own.
        if (version.startsWith("1.5"))
            ii = VendorRegistry.get().getInterface("JVMTI10");
        else
            ii = VendorRegistry.get().getInterface("JVMTI11");

        CommonSettings cs = CommonSettings.forDescriptor(platform);
        // The platform is first matched as a descriptor. A name lookup is tried only when the text
        // has no dash, so "windows" can match by name but "linux-x86" only as a descriptor.
        if (cs == null && platform.indexOf('-') < 0)
            cs = CommonSettings.forName(platform);
        if (cs == null) {
            System.err.println("The platform \"" + platform + "\" is not supported.");
            System.exit(1);
        }

        // The target counts as 64-bit only when the platform equals the 64-bit descriptor exactly.
        // That choice also selects the descriptor directory in the agent path.
        boolean is64 = platform.equals(cs.getDescriptor(true));
        String agentLibrary = cs.variableReference("ZENDENO_HOME") + cs.getFileSeparator() + "bin" + cs.getFileSeparator() + cs.getDescriptor(is64) + cs.getFileSeparator() + cs.getAgentName(ii.getLibraryName());
        // Remote mode keeps no cache, so only the line that buildVmArgs prints matters here.
        buildVmArgs(jvm, cs, is64, agentLibrary);
    }

    private static String buildVmArgs(JvmInstallation jvmInstallation, CommonSettings cs, boolean is64, String agentLibrary) {
        boolean remote = jvmInstallation.isRemote();

        VendorRegistry vendorRegistry = VendorRegistry.get();

        VendorInfo vendor = vendorRegistry.findVendor(jvmInstallation.getVendor());
        // Each registry lookup exits with status 1 when it finds nothing, so later steps can rely
        // on non-null results.
        if (vendor == null) {
            System.err.println("Vendor could not be found in registry.");
            System.exit(1);
        }

        VersionInfo version = vendor.findVersion(jvmInstallation.getVersion());
        if (version == null) {
            System.err.println("No version information for this vendor in registry.");
            System.exit(1);
        }

        // A mode that matches this installation wins; otherwise the version's default mode is
        // used.
        JvmMode mode = version.findMode(jvmInstallation, remote);
        if (mode == null)
            mode = version.findDefaultMode(jvmInstallation, remote);
        if (mode == null) {
            System.err.println("No JVM mode found for this version.");
            System.exit(1);
        }

        InterfaceInfo ii = vendorRegistry.findInterface(version, mode);
        if (ii == null) {
            System.err.println("Profiling interface could not be found in registry.");
            System.exit(1);
        }

        // Three argument groups, taken from the mode, the version and the interface, are resolved
        // against the platform settings and the agent path, then trimmed.
        String argsModeBefore = mode.resolveArguments(mode.getArguments(), cs, agentLibrary).trim();
        String argsModeAfter = mode.resolveArguments(version.getArguments(), cs, agentLibrary).trim();
        String argsModeInterface = mode.resolveArguments(ii.getArguments(), cs, agentLibrary).trim();

        System.out.print(VMARGS_PREFIX);

        StringBuffer completeArgs = new StringBuffer();
        // Empty groups are skipped and the rest are joined by single spaces. For example, "-Xint",
        // "" and "-agentpath:a" give "-Xint -agentpath:a". A 64-bit target then gets one extra
        // system property.
        if (argsModeBefore.length() > 0) {
            appendSeparator(completeArgs);
            completeArgs.append(argsModeBefore);
        }
        if (argsModeAfter.length() > 0) {
            appendSeparator(completeArgs);
            completeArgs.append(argsModeAfter);
        }
        if (argsModeInterface.length() > 0) {
            appendSeparator(completeArgs);
            completeArgs.append(argsModeInterface);
        }
        if (is64) {
            appendSeparator(completeArgs);
            completeArgs.append("-Djprofiler.64bit=true");
        }
        System.out.println(completeArgs.toString());
        return completeArgs.toString();
    }

    private static void appendSeparator(StringBuffer buffer) {
        if (buffer.length() > 0)
            buffer.append(' ');
    }

    private static void printPlatforms() {
        System.err.println("The following platform descriptors are recognized:");
        System.err.println();

        // Each platform prints its 64-bit descriptor and then its 32-bit one. The list goes to
        // stderr.
        for (CommonSettings cs : CommonSettings.values()) {
            System.err.println(cs.getDescriptor(true));
            System.err.println(cs.getDescriptor(false));
        }
    }

    private static void printUsage() {
        System.err.println("usage: arguments local [-usecache] java_home");
        System.err.println("    or arguments remote platform{windows,linux-x86, ...} java_vendor{Sun,IBM,Apple,..} java_version is_jre{false,true} classic_vm{false,true}");
        System.err.println("    execute \"arguments platforms\" to print the list of platform descriptors");
        // Always exits with status 1, so no caller continues past a usage message.
        System.exit(1);
    }
}
