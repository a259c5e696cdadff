/*
 * Runs the example's main with System.out redirected into a buffer, then compares the whole output
 * with the four expected lines.
 */
package com.example.uicc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The UICC API example as its README command runs it. */
class TransitAppletTest {

    @Test
    void countsTransactionsAnswersGetAndRefusesTheRest() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            TransitApplet.main(new String[0]);
        } finally {
            // Restoring in finally keeps later output from landing in the buffer even if main
            // throws.
            System.setOut(stdout);
        }
        // Integer.toHexString prints the refused event's reason in lowercase hex.
        assertEquals("transactions: 2\nevent 0x62 refused: 620a\nGET answered, pages served: 1\nPOST refused, reason 3\n",
                out.toString());
    }
}
