/*
 * Callers set the verbose and version flags, then call run(), which resets the outcome, calls
 * check() and records either success or the exception that isValid() and getError() report
 * afterwards. check() writes into the installation as it goes, so a version the registry rejects
 * still leaves the reported vendor, version, bitness and JRE flag set.
 */
package com.zendeno.frontend.jvms.check.home;

import com.zendeno.config.jvm.JvmInstallation;
import com.zendeno.config.registry.VendorInfo;
import com.zendeno.config.registry.VendorRegistry;
import com.zendeno.frontend.jvms.JvmLookupException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks that a java home holds a working JVM: runs its java with -XshowSettings:properties and
 * stores the vendor, version, bitness and JRE flag it reports in the installation. With
 * checkVersion the registry must know that vendor and version.
 */
public class JavaHomeChecker {
    private final JvmInstallation jvm;
    private final boolean interactive;
    private boolean verbose;
    private boolean checkVersion;
    /**
     * Both outcome fields describe only the most recent run(), since each run resets them first.
     */
    private boolean valid;
    private Exception error;

    /**
     * @param interactive whether a user watches the check; the command-line check prints to stderr
     *                    only when verbose
     */
    public JavaHomeChecker(JvmInstallation jvm, boolean interactive) {
        this.jvm = jvm;
        this.interactive = interactive;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setCheckVersion(boolean checkVersion) {
        this.checkVersion = checkVersion;
    }

    public void run() {
        valid = false;
        error = null;
        try {
            check();
            valid = true;
        } catch (JvmLookupException | IOException | InterruptedException e) {
            error = e;
            // A failure is printed for an interactive check, or for a command-line one only when
            // verbose.
            if (verbose || interactive)
                System.err.println(e.getMessage());
        }
    }

    private void check() throws JvmLookupException, IOException, InterruptedException {
        File home = new File(jvm.getJavaHome());
        // A backslash separator means Windows, where the launcher is named java.exe.
        String exe = File.separatorChar == '\\' ? ".exe" : "";
        File java = new File(home, "bin" + File.separator + "java" + exe);
        if (!java.isFile())
            throw new JvmLookupException("No java executable in " + home);

        // The launcher prints its settings on the error stream, so merging it lets the single
        // reader below see them.
        Process process = new ProcessBuilder(java.getPath(), "-XshowSettings:properties", "-version").redirectErrorStream(true).start();
        Map<String, String> properties = new HashMap<String, String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line such as "    java.version = 17.0.2" gives key "java.version" and value
                // "17.0.2"; continuation lines of multi-line values contain no " = " and are
                // skipped.
                int equals = line.indexOf(" = ");
                if (equals > 0)
                    properties.put(line.substring(0, equals).trim(), line.substring(equals + 3).trim());
            }
        }
        // Waiting only after the output is read to its end keeps a full pipe from stalling the
        // child.
        process.waitFor();
        String version = properties.get("java.version");
        if (version == null)
            throw new JvmLookupException(java + " did not report its properties");

        jvm.setVendor(properties.get("java.vendor"));
        jvm.setVersion(version);
        // String.valueOf turns a missing os.arch into "null" rather than failing; "amd64", for
        // example, counts as 64 bit.
        jvm.set64Bit("64".equals(properties.get("sun.arch.data.model")) || String.valueOf(properties.get("os.arch")).contains("64"));
        // A home without javac beside java is marked as a JRE.
        jvm.setJre(!new File(home, "bin" + File.separator + "javac" + exe).isFile());
        if (verbose)
            System.err.println(home + ": " + jvm.getVendor() + " " + version + (jvm.is64Bit() ? ", 64 bit" : ", 32 bit"));

        if (checkVersion) {
            VendorInfo vendor = VendorRegistry.get().findVendor(jvm.getVendor());
            if (vendor == null || vendor.findVersion(version) == null)
                throw new JvmLookupException(jvm.getVendor() + " " + version + " is not supported for profiling");
        }
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Why the last check failed, null after a valid one.
     */
    public Exception getError() {
        return error;
    }
}
