/*
 * Runs ProfilingArgumentsApplication in a child JVM and checks its exit code and printed output.
 * In 'local' mode, a Java home makes it print a VMARGS line that names the agent library of this
 * platform under dist/bin. In 'remote' mode, a target platform, vendor, version and two flags make
 * it print paths for that platform, under an environment variable in that platform's syntax. A
 * Java home that cannot be checked ends with exit code 1 and no VMARGS line.
 */
package com.zendeno.frontend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.attach.ChildJvm;
import com.zendeno.common.CommonSettings;

import java.io.File;

import org.junit.jupiter.api.Test;

class ProfilingArgumentsApplicationTest {

    @Test
    void localNamesAgentLibraryOfThisPlatform() throws Exception {
        ChildJvm.Result result = ChildJvm.run(ProfilingArgumentsApplication.class, "local", System.getProperty("java.home"));
        assertEquals(0, result.exitCode, result.output);
        // The expected path is built from the same CommonSettings calls joined with
        // File.separator, so the check holds on whatever OS runs the test.
        String library = "dist" + File.separator + "bin" + File.separator + CommonSettings.get().getDescriptor(true) + File.separator + CommonSettings.get().getAgentName("jprofilerti");
        assertTrue(result.output.contains("VMARGS: -agentpath:"), result.output);
        assertTrue(result.output.contains(library + " -Djprofiler.64bit=true"), result.output);
    }

    @Test
    void remoteWritesPathsOfTargetPlatform() throws Exception {
        // For linux-x64 the path uses ${ZENDENO_HOME} with forward slashes. The line ends right
        // after -Djprofiler.64bit=true.
        ChildJvm.Result linux = ChildJvm.run(ProfilingArgumentsApplication.class, "remote", "linux-x64", "Sun", "11.0.2", "false", "false");
        assertEquals(0, linux.exitCode, linux.output);
        assertTrue(linux.output.contains("VMARGS: -agentpath:${ZENDENO_HOME}/bin/linux-x64/libjprofilerti.so -Djprofiler.64bit=true\n"), linux.output);

        // For these windows arguments, the path uses %ZENDENO_HOME% with backslashes and names
        // windows-x86. The line ends without the 64-bit property.
        ChildJvm.Result windows = ChildJvm.run(ProfilingArgumentsApplication.class, "remote", "windows", "Sun", "1.5.0_22", "true", "false");
        assertEquals(0, windows.exitCode, windows.output);
        assertTrue(windows.output.contains("VMARGS: -agentpath:%ZENDENO_HOME%\\bin\\windows-x86\\jprofilerti.dll\n"), windows.output);
    }

    @Test
    void javaHomeThatIsNoneFails() throws Exception {
        ChildJvm.Result result = ChildJvm.run(ProfilingArgumentsApplication.class, "local", "/no/such/java/home");
        // The failure shows only as exit code 1 and the message, never as a partial VMARGS line.
        assertEquals(1, result.exitCode);
        assertTrue(result.output.contains("Java home \"/no/such/java/home\" could not be checked."), result.output);
        assertTrue(!result.output.contains("VMARGS"), result.output);
    }
}
