/*
 * Runs StdScript subclasses against FakeCardService and asserts the exact APDU bytes sent and the
 * resulting Status. The run helper gives the script a ConfigFileReader with one applet, Main, so
 * that select("Main") can resolve its AID.
 */
package com.sun.javacard.cjck.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javacard.cjck.invoke.ConfigFileReader;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.OnCardException;
import com.sun.javacard.cjck.userinterface.OutOfMemoryOnCardException;
import com.sun.javatest.Status;
import com.sun.tck.me.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A StdScript run against the responses given to it. */
public class StdScriptTest {

    /** Selects the applet Main, then runs test case 1 and expects its data and 0x9000. */
    public static class CaseScript extends StdScript {
        /**
         * Sends three commands. The select comes first, then case 1 with no data and Le 0x7F,
         * whose reply may need a GET RESPONSE. Last is a command echoing that reply's data, which
         * must end in 0x9000.
         */
        public Status runScript() throws com.sun.javacard.cjck.userinterface.CardProxyException {
            select("Main");
            // With CLA 0x81, INS 0x20, P1 1, P2 0, no data and Le 0x7F, the bytes are 81 20 01 00
            // 7f, as the tests expect.
            byte[] data = sendAPDU(new CommandAPDU((byte) 0x81, (byte) 0x20, (byte) 1, (byte) 0, new byte[0], 0x7F)).getResponseData();
            sendAPDU(new CommandAPDU((byte) 0x80, (byte) 0x22, (byte) 0, (byte) 0, data, 0), (short) 0x9000);
            return Status.passed("case 1");
        }
    }

    @TempDir
    Path dir;

    /**
     * Each call writes a fresh t.cfg and makes a new reader and script, so tests share no state;
     * the log writer's text is discarded.
     */
    private Status run(FakeCardService card) throws Exception {
        Path cfg = dir.resolve("t.cfg");
        Files.writeString(cfg, "p.q.Main A0000000620301\n");
        ConfigFileReader reader = new ConfigFileReader(new PrintWriter(new StringWriter()), null);
        reader.read(cfg.toString());
        CaseScript script = new CaseScript();
        script.setConfigFileReader(reader);
        return script.run(card.create(), new PrintWriter(new StringWriter()), null);
    }

    @Test
    void scriptIsCheckedAgainstTheResponses() throws Exception {
        // 61 02 asks for GET RESPONSE; the two parts of the answer are joined
        FakeCardService card = new FakeCardService("9B00", "AB 6102", "CD 9000", "9000");
        Status status = run(card);
        assertTrue(status.isPassed(), status.toString());
        // The select carries Lc 07 for the seven-byte AID and Le 7f. The GET RESPONSE 01 c0 00 00
        // 02 takes its Le 02 from 6102 and its CLA low bits from the 0x81 command. The last
        // command sends the joined data abcd.
        assertEquals(List.of("powerUp", "APDU 00a4040007a00000006203017f", "APDU 812001007f",
                "APDU 01c0000002", "APDU 8022000002abcd", "powerDown"), card.calls);
    }

    @Test
    void getResponseStaysOnLogicalChannel5() throws Exception {
        // DO_TEST on channel 5 has CLA C1; its GET RESPONSE keeps the 0x40 bit, on both interfaces
        FakeCardService card = new FakeCardService("AB 6101", "CD 9B00", "AB 6101", "CD 9B00");
        Status status = new DualInterfaceScript() {
            public Status runScript() throws com.sun.javacard.cjck.userinterface.CardProxyException {
                // Both sends use the same DO_TEST APDU, and the reason string joins the two full
                // responses, each made of the combined data and the final word 9B00.
                return Status.passed(Utils.canonize(sendAPDU(getDoTestAPDU(1, (byte) 5)).getBytes())
                        + Utils.canonize(sendAPDUContactless(getDoTestAPDU(1, (byte) 5)).getBytes()));
            }
        }.run(card.create(), null, null);
        assertEquals("abcd9b00abcd9b00", status.getReason());
        // getCommunicationService is expected before powerUp, and each GET RESPONSE goes out with
        // CLA 41 while DO_TEST uses C1.
        assertEquals(List.of("getCommunicationService", "powerUp", "APDU c120000001017f", "APDU 41c0000001",
                "APDU c120000001017f", "APDU 41c0000001", "powerDown"), card.calls);
    }

    @Test
    void unexpectedStatusWordFailsTheScript() throws Exception {
        FakeCardService card = new FakeCardService("6A82");
        Status status = run(card);
        // A 6A82 answer to the select ends the script as failed, with a reason naming APDU 1, and
        // powerDown still follows.
        assertTrue(status.isFailed(), status.toString());
        assertTrue(status.getReason().contains("APDU 1"), status.getReason());
        assertEquals(List.of("powerUp", "APDU 00a4040007a00000006203017f", "powerDown"), card.calls);
    }

    @Test
    void onCardExceptionsComeFromStatusWord9Cxx() throws Exception {
        // Each 9Cxx word comes after a 9B00 select. 9C15 is expected to throw
        // OutOfMemoryOnCardException. 9CF6 and 9C23 throw OnCardException naming the on-card
        // exception, 9C23 with reason 3.
        assertThrows(OutOfMemoryOnCardException.class, () -> run(new FakeCardService("9B00", "9C15")));
        OnCardException e = assertThrows(OnCardException.class, () -> run(new FakeCardService("9B00", "9CF6")));
        assertEquals("java.lang.NullPointerException", e.getExceptionName());
        e = assertThrows(OnCardException.class, () -> run(new FakeCardService("9B00", "9C23")));
        assertEquals("javacard.security.CryptoException", e.getExceptionName());
        assertEquals(3, e.getReason());
    }
}
