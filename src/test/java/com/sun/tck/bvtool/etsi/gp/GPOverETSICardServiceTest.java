/*
 * Drives GPOverETSICardService through CardRun with a script file in batch mode. It checks that
 * the install goes out as an SMS command packet, and that a SELECT and a package delete follow it.
 */
package com.sun.tck.bvtool.etsi.gp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GlobalPlatform card service over SMS-PP, from its command line. */
class GPOverETSICardServiceTest {

    @TempDir
    Path root;

    @Test
    void mainRunsTheCommandsOfAScriptOverSms() throws Exception {
        CardRun run = new CardRun(root);
        Path cap = run.cap("hello.cap");
        // The script installs the applet, selects it by its AID, and then deletes the package
        // together with its instances.
        Path script = run.file("commands", "install " + cap + " " + CardRun.PACKAGE + "01\n"
                + "select " + CardRun.PACKAGE + "01\n"
                + "delete " + CardRun.PACKAGE + "\n");
        // CardRun.card puts the ICCID, KID and KIC options in front of the script options.
        String out = run.run(GPOverETSICardService.class, CardRun.card("-script", script.toString(), "-batch", "true"));
        assertTrue(out.contains("SEND SMS: (command-packet)"), out);
        assertTrue(out.contains("install(capFile=" + cap + " a00000006203010c0101) is SUCCESSFUL"), out);
        // the applet installed over SMS answers its SELECT on the contact interface
        assertTrue(out.contains("\nResponse APDU (SW:0x9000)"), out);
        // The deletion reports true for the package AID.
        assertTrue(out.contains("deletePackageAndInstances(a00000006203010c01) returns true"), out);
    }
}
