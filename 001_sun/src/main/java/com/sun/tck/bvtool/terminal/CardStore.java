package com.sun.tck.bvtool.terminal;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CardSystemException;
import com.sun.tck.bvtool.sms.Phone;
import com.sun.tck.jc.javatest.services.BVTDiscoveryUtils;
import com.sun.tck.me.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The cards an operator may insert, by card ID, read by init from the key list file (the suite's
 * CardStoreFile). The file holds a card a line: "ICCID key-version KID KIC" (hex keys); blank
 * lines and lines starting with # are skipped. In the LONG format a card's ID is its ICCID, in
 * the SHORT format the ICCID's last four digits. The state of each card handed out is kept in the
 * storage directory, in a file named by its ICCID; the phone number set is the cards' phone.
 */
public class CardStore {

    public static enum Format {
        SHORT, LONG
    };

    private static final int SHORT_ID_LENGTH = 4;

    private File storageDir;

    private Format format = Format.LONG;

    private String keyList = "";

    private String[] phone = new String[0];

    private Map<String, String[]> keys = new LinkedHashMap<String, String[]>();

    private Map<String, Card> cards = new HashMap<String, Card>();

    /**
     * @return the store that the test suite set up, shared through the discovery service.
     */
    public static CardStore getDefaultStore() {
        return BVTDiscoveryUtils.getCardStore();
    }

    public void setStorageDir(File dir) {
        storageDir = dir;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public void setKeyList(String fileName) {
        keyList = fileName;
    }

    public void setPhone(String[] phone) {
        this.phone = phone;
    }

    /**
     * Reads the key list file; an empty file name gives a store without cards.
     */
    public synchronized void init() throws IOException {
        keys.clear();
        cards.clear();
        if (keyList.trim().length() == 0) {
            return;
        }
        BufferedReader in = new BufferedReader(new FileReader(keyList));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\\s+");
                if (fields.length != 4) {
                    throw new IOException(keyList + ": " + line);
                }
                String iccid = fields[0];
                keys.put(format == Format.SHORT
                        ? iccid.substring(Math.max(0, iccid.length() - SHORT_ID_LENGTH)) : iccid, fields);
            }
        } finally {
            in.close();
        }
    }

    public synchronized Set<String> getCardIDs() {
        return keys.keySet();
    }

    /**
     * @return the card of that ID, the same object each time; an ID the key list does not hold
     * gives a card without keys.
     */
    public synchronized Card getCard(String cardID) throws CardSystemException {
        Card card = cards.get(cardID);
        if (card == null) {
            String[] fields = keys.get(cardID);
            String iccid = fields == null ? cardID : fields[0];
            try {
                CardState state = storageDir == null ? new CardState() : CardState.load(new File(storageDir, iccid));
                if (phone.length > 0) {
                    state.phone = new Phone(Utils.parse(phone[0]));
                }
                card = fields == null ? new Card(state, iccid)
                        : new Card(state, iccid, Integer.parseInt(fields[1]), fields[2], fields[3]);
            } catch (GeneralSecurityException ex) {
                throw new CardSystemException(I18n.getString("card.id.incorrect", cardID), ex);
            } catch (IOException ex) {
                throw new CardSystemException(I18n.getString("card.id.incorrect", cardID), ex);
            }
            cards.put(cardID, card);
        }
        return card;
    }

    /**
     * Saves the state of every card handed out.
     */
    public synchronized void close() throws CardProxyException {
        try {
            for (Card card : cards.values()) {
                card.flush();
            }
        } catch (UncheckedIOException ex) {
            throw new CardProxyException(ex.getMessage(), ex);
        }
    }
}
