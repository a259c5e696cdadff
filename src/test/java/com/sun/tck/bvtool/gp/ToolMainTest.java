/*
 * Runs ToolMain three ways: a batch script through CardRun, an interactive session in a child JVM
 * whose console input the test types, and a command line that option validation rejects. Each test
 * checks the tool's merged output for the lines that prove a step took effect.
 */
package com.sun.tck.bvtool.gp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tck.bvtool.etsi.gp.CardRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GP card manager command line over SMS-PP, on the stand-in card. */
class ToolMainTest {

    @TempDir
    Path root;

    @Test
    void batchRunsTheCommandsOfItsScript() throws Exception {
        CardRun run = new CardRun(root);
        // The script is order-dependent: the package is loaded before the applet instance is made
        // from it, selected before the APDUs are sent, and deleted only after its instances are no
        // longer needed. With PACKAGE a00000006203010c01, the instances are ...0101 and ...0102.
        Path cap = run.cap("hello.cap");
        Path script = run.file("commands", "install " + cap + " " + CardRun.PACKAGE + "01\n"
                + "installApplet " + CardRun.PACKAGE + " " + CardRun.PACKAGE + "02\n"
                + "list applications\n"
                + "select " + CardRun.PACKAGE + "02\n"
                + "send 80CA9F7F00\n"
                + "send_sms 80F28002024F0000\n"
                + "delete " + cap + "\n"
                + "list executable\n");
        // Only the script path and batch mode are given here; the asserted lines come from the
        // first, second, fourth and seventh script commands.
        String out = run.run(ToolMain.class, CardRun.card("-script", script.toString(), "-batch", "true"));
        assertTrue(out.contains("install(capFile=" + cap + " a00000006203010c0101) is SUCCESSFUL"), out);
        assertTrue(out.contains("INSTALL(for INSTALL) PASSED"), out);
        assertTrue(out.contains("Value=0xa00000006203010c0102"), out);
        assertTrue(out.contains("deletePackageAndInstances(a00000006203010c01) returns true"), out);
    }

    /** The tool with the card in reader 1 from the start, the console its own: typed is input. */
    private String console(String typed, String... args) throws Exception {
        // The instance is dropped; only its constructor's work on root is wanted before the child
        // starts with root/bvt.jar on its class path.
        new CardRun(root);
        java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(
                new java.io.File(System.getProperty("java.home"), "bin/java").getPath(), "-Dstandin.inserted=1", "-cp",
                System.getProperty("java.class.path") + java.io.File.pathSeparator + root.resolve("bvt.jar"),
                ToolMain.class.getName()));
        command.addAll(java.util.Arrays.asList(args));
        // The child runs in root with stderr merged into stdout, so error text also reaches the
        // returned output.
        Process child = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).start();
        try {
            // Closing stdin after the typed text gives the tool end of input; left open, a tool
            // waiting for more would keep readAllBytes blocked until the timeout.
            child.getOutputStream().write(typed.getBytes());
            child.getOutputStream().close();
            // readAllBytes returns at the child's end of output, and the 60-second preemptive
            // timeout aborts a hung read.
            return org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(60),
                    () -> new String(child.getInputStream().readAllBytes()));
        } finally {
            // In finally, so a child still running after a failure or timeout is killed.
            child.destroy();
        }
    }

    @Test
    void interactiveReadsTheCommandsOnTheConsole() throws Exception {
        // The typed "exit" ends the session, which lets the output stream close.
        String out = console("list issuer\nexit\n", CardRun.card());
        assertTrue(out.contains("> "), out);
        assertTrue(out.contains("Value=0xa000000003000000"), out);
    }

    @Test
    void anOptionThatFailsValidationStopsTheTool() throws Exception {
        // The KID "4041" is two bytes, not 8, 16 or 24, so validation fails; the whole trimmed
        // output must equal the one error line, so nothing else may run.
        String out = new CardRun(root).run(ToolMain.class, "-ICCID", "8986012345123450050", "-KID", "4041");
        assertEquals("ERROR: -KID must be a key of 8, 16 or 24 bytes in hex: 4041", out.trim());
    }
}
