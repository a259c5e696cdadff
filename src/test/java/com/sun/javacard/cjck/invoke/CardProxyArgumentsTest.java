/*
 * Parses a realistic argument list with CardProxyArguments, then feeds the result through
 * ConfigFileReader and InstallMode against a FakeCardService. The test checks both the parsed
 * values and the card calls they lead to. A second test pins the exact messages of three parse
 * errors.
 */
package com.sun.javacard.cjck.invoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.cjck.scripts.FakeCardService;
import com.sun.javacard.cjck.scripts.StdScriptTest;
import com.sun.javatest.Status;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The arguments that JCTCKEnvInterview.export writes for CardTest, run through InstallMode. */
class CardProxyArgumentsTest {

    @TempDir
    Path dir;

    @Test
    void installModeRunsWhatTheArgumentsName() throws Exception {
        // The test folder holds the configuration file, the CAP file and index.html, which -Test
        // and -capfiledir both name.
        Path test = Files.createDirectories(dir.resolve("tests/t"));
        Files.writeString(test.resolve("t.cfg"), "package p.q A00000006203 1.0\np.q.Main A0000000620301\n");
        Files.writeString(test.resolve("q.cap"), "cap");
        Files.writeString(test.resolve("index.html"), "test description");
        Path lib = Files.createDirectories(dir.resolve("libs"));
        // command.install of a non-convert product, as the harness splits it, with the test's executeArgs
        String[] args = {"-s", "-verbose", "-C", "a.CardService", "-mode", "install",
                "-Test", test.resolve("index.html").toString(), "-o", dir.resolve("work").toString(),
                "-classdir", dir.resolve("classes").toString(), "-exportdir", "e1:e2", "-bundle_size", "2",
                "-capfiledir", test.resolve("index.html").toString(), "-libdir", lib.toString(),
                "-get_response_cla_byte", "128", "-executeClass", "p.q.Main",
                "-M", "t.cfg", "-capfile", "q.cap", "-TestCount", "1",
                "-scriptClass", StdScriptTest.CaseScript.class.getName(), "-DeletePolicy", "packages"};
        CardProxyArguments arguments = new CardProxyArguments(args);
        // Each -s passes the value after it to the card service, so -s -verbose yields the single
        // argument -verbose.
        assertEquals(List.of("-verbose"), List.of(arguments.getCardServiceArgs()));
        assertEquals(2, arguments.getBundleSize());
        // The option value 128 is decimal and narrows to the byte 0x80.
        assertEquals((byte) 0x80, arguments.getGET_RESPONSE_CLA_BYTE());
        assertEquals(1, arguments.getScriptFileCount());

        ConfigFileReader config = new ConfigFileReader(new PrintWriter(new StringWriter()), null);
        config.read(arguments.getConfigFile());
        // Responses are consumed in order. 9B00 answers the select, and AB 6102 answers the case
        // command and asks for two more bytes. CD 9000 answers the GET RESPONSE, and 9000 answers
        // the command that sends back AB CD.
        FakeCardService card = new FakeCardService("9B00", "AB 6102", "CD 9000", "9000");
        InstallMode mode = new InstallMode();
        mode.init(new PrintWriter(new StringWriter()), null, card.create());
        Status status = mode.run(arguments, config);

        assertTrue(status.isPassed(), status.toString());
        // installCAPFile is expected with the canonical path of q.cap in the test folder, that is,
        // the -capfile name taken beside index.html.
        assertEquals(List.of("powerUp", "installCAPFile " + test.resolve("q.cap").toRealPath()), card.calls.subList(0, 2));
        // the GET RESPONSE takes the CLA nibble of -get_response_cla_byte
        assertTrue(card.calls.contains("APDU 81c0000002"), card.calls.toString());
    }

    @Test
    void unknownOrMissingOptionsAreReported() {
        // Each case breaks one rule, and its exact message is asserted: an unknown option, -o with
        // no value after it, and no -Test at all.
        assertEquals("Unrecognized option: -bogus", assertThrows(IllegalArgumentException.class,
                () -> new CardProxyArguments(new String[] {"-Test", "t", "-o", "w", "-bogus"})).getMessage());
        assertEquals("Option -o needs a value", assertThrows(IllegalArgumentException.class,
                () -> new CardProxyArguments(new String[] {"-Test", "t", "-o"})).getMessage());
        assertEquals("Missing option -Test", assertThrows(IllegalArgumentException.class,
                () -> new CardProxyArguments(new String[] {"-o", "w"})).getMessage());
    }
}
