/*
 * Checks CardStore against its key-list file: which card IDs it gives in each format, that lookups
 * return one shared Card, that unknown IDs still give a Card without keys, and that a short line
 * fails init. A second test sets the store up through the suite's discovery services and reads a
 * card's phone.
 */
package com.sun.tck.bvtool.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javatest.TestEnvironment;
import com.sun.tck.jc.javatest.JCTCKTestSuite;
import com.sun.tck.jc.javatest.services.BVTDiscoveryUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The card IDs an operator picks from, as the suite's CardStoreFile and CardStoreFormat give them. */
class CardStoreTest {

    @TempDir
    Path dir;

    @Test
    void idsFollowTheFormatKnownCardsHaveTheirKeysAndABadLineFails() throws Exception {
        CardStore store = new CardStore();
        // The comment line and the blank line must be skipped; the one data line has four fields:
        // ICCID, key version, KID and KIC.
        store.setKeyList(Files.writeString(dir.resolve("cards"),
                "# ICCID key-version KID KIC\n\n8986012345123450050 1 4041424344454647 4041424344454647\n").toString());
        store.init();
        assertEquals(Set.of("8986012345123450050"), store.getCardIDs());

        // The format only takes effect once init runs again; in SHORT format the expected ID is
        // the ICCID's last four characters, "0050".
        store.setFormat(CardStore.Format.SHORT);
        store.init();
        assertEquals(Set.of("0050"), store.getCardIDs());
        Card card = store.getCard("0050");
        assertSame(card, store.getCard("0050"));
        assertNotNull(card.getKID());
        // An ID not in the file still yields a Card, only without a KID.
        assertNull(store.getCard("1234").getKID());

        // This line lacks the fourth field, the KIC, so init must throw IOException.
        store.setKeyList(Files.writeString(dir.resolve("bad"), "8986012345123450050 1 4041424344454647\n").toString());
        assertThrows(IOException.class, store::init);
    }

    /** The suite's phone, given without a service centre phone, is the cards' phone. */
    @Test
    void theSuitesPhoneIsTheCardsPhone() throws Exception {
        // Services are registered first so that initCardStore and getCardStore can find the card
        // store through discovery.
        JCTCKTestSuite.registerServices();
        JCTCKTestSuite.initCardStore(new TestEnvironment("suite", Map.of("phone", "4455667797")), dir.toFile());
        String phone = BVTDiscoveryUtils.getCardStore().getCard("0050").getPhone().toString();
        assertTrue(phone.endsWith("phone=4455667797)"), phone);
    }
}
