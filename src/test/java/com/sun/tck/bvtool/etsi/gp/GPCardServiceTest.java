/*
 * Runs GPCardService in a child JVM through CardRun against a test card terminal. It installs a
 * CAP file and prints its usage. A subclass corrupts one byte of the card's INITIALIZE UPDATE
 * answer, which must make the secure channel and the install fail. It also checks that
 * GPCapFileInfo rejects files that are not CAP files.
 */
package com.sun.tck.bvtool.etsi.gp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.FatalException;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;
import com.sun.tck.bvtool.terminal.TestCardTerminals;
import com.sun.tck.me.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GlobalPlatform card service over the contact interface, from its command line and as a plug-in. */
class GPCardServiceTest {

    /**
     * JUnit gives each test a fresh directory, so config.properties and the CAP files never carry
     * over between tests.
     */
    @TempDir
    Path root;

    @Test
    void mainInstallsACapFileInASecureSession() throws Exception {
        CardRun run = new CardRun(root);
        // The arguments are the installer AID, the command, the CAP file and the applet AID, which
        // is the package AID followed by 01.
        String out = run.run(GPCardService.class, "A000000003000000", "install", run.cap("hello.cap").toString(),
                CardRun.PACKAGE + "01");
        assertTrue(out.contains("START SESSION"), out);
        assertTrue(out.contains("install(capFile=" + root.resolve("hello.cap") + " a00000006203010c0101) is SUCCESSFUL"), out);
    }

    @Test
    void mainWithFewerThanTwoArgumentsPrintsItsUsage() throws Exception {
        String out = new CardRun(root).run(GPCardService.class, "A000000003000000");
        // With only one argument, main prints its usage line and nothing else.
        assertEquals("Usage: <installer AID> <command> [<cap file>] [config file]", out.trim());
    }

    /**
     * The host computes its cryptogram from a card challenge other than the card's (one bit of the
     * INITIALIZE UPDATE answer turned): the card refuses it, and so the loading of the CAP file.
     */
    public static class WrongChallenge {
        public static void main(String[] args) throws Exception {
            PrintWriter out = new PrintWriter(System.out, true);
            // Wraps the first terminal in the list, which is the reader where CardRun's console
            // input puts the card.
            StatefulCardTerminal terminal = new StatefulCardTerminal(TestCardTerminals.getInstance().list().get(0));
            GPCardService service = new GPCardService();
            service.setCad(new GPCardService.CardReader(terminal) {
                public ResponseAPDU sendAPDU(CommandAPDU apdu) throws FatalException {
                    byte[] answer = super.sendAPDU(apdu).getBytes();
                    // Only the INITIALIZE UPDATE answer is changed. Every other response passes
                    // through untouched.
                    if (apdu.getINS() == 0x50) {
                        // Flips the low bit of byte 15 of the answer. The host then derives its
                        // cryptogram from a challenge the card never issued.
                        answer[15] ^= 1;
                    }
                    // A new ResponseAPDU is built from the changed bytes, since the original one
                    // was only copied.
                    return new ResponseAPDU(answer);
                }
            });
            service.init(new String[0], out, out);
            // startTest has to run first because the install depends on it.
            service.startTest(".", 1);
            AppletProperties applet = new AppletProperties("hello", null, "Hello");
            applet.setAID(new AppletID(Utils.parse(CardRun.PACKAGE + "01")));
            // Prints installCAPFile's boolean, so the test can read the result from the child's
            // output.
            System.out.println("INSTALLED " + service.installCAPFile(new AppletProperties[] {applet}, args[0], "."));
        }
    }

    @Test
    void secureChannelIsRefusedWhenTheCryptogramDoesNotMatch() throws Exception {
        CardRun run = new CardRun(root);
        String out = run.run(WrongChallenge.class, run.cap("hello.cap").toString());
        // EXTERNAL AUTHENTICATE is still sent, carrying 16 bytes of data.
        assertTrue(out.contains("INS:0x82, P1:0x00, P2:0x00, Lc:0x10"), out);
        // The card answers it with 0x6300, so the host's cryptogram is refused.
        assertTrue(out.contains("Response APDU (SW:0x6300)"), out);
        // Without an open secure channel, a later command is denied with 0x6982.
        assertTrue(out.contains("Security status not satisfied(0x6982)"), out);
        assertTrue(out.contains("INSTALLED false"), out);
    }

    @Test
    void aFileThatIsNoCapFileIsNotRead() throws Exception {
        // This output is never checked.
        PrintWriter out = new PrintWriter(new StringWriter());
        CardRun run = new CardRun(root);
        Path text = run.file("text.cap", "not a zip");
        // Plain text that is not a zip archive fails with an IOException.
        assertThrows(IOException.class, () -> GPCapFileInfo.createData(out, text.toString()));
        Path noHeader = root.resolve("noheader.cap");
        // A zip archive with a Method component but no Header component.
        try (ZipOutputStream zip = new ZipOutputStream(java.nio.file.Files.newOutputStream(noHeader))) {
            zip.putNextEntry(new ZipEntry("com/example/hello/javacard/Method.cap"));
            zip.write(new byte[] {7, 0, 1, 0});
        }
        IOException ex = assertThrows(IOException.class, () -> GPCapFileInfo.createData(out, noHeader.toString()));
        // The message says the file is not a CAP file.
        assertTrue(ex.getMessage().contains("is not a CAP file"), ex.getMessage());
    }
}
