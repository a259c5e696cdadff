package com.sun.tck.bvtool.terminal;

import com.sun.tck.bvtool.sms.Phone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * What is kept of a card between runs: ICCID, key version, security level, the counter of each
 * key version (the keys themselves are transient and come from the configuration), its phone and
 * the packages installed on it.
 */
public class CardState implements Serializable {

    private static final long serialVersionUID = 1L;

    String iccid;
    int keyVersion = Card.DEFAULT_KEY;
    int currentSecurityLevel;
    Card.Pair[] keys = new Card.Pair[Card.NUMBER_OF_KEYS];
    Phone phone = new Phone(new byte[]{0x12, 0x34, 0x56, 0x78});
    /**
     * Package AID in hex to the AIDs of its applets.
     */
    HashMap<String, ArrayList<String>> installedCapFiles = new HashMap<String, ArrayList<String>>();

    /**
     * Where flush writes this state; null keeps it in memory only.
     */
    private transient File file;

    public CardState() {
    }

    /**
     * The state saved in file, or a new one when there is none; flush writes it back there.
     */
    public static CardState load(File file) throws IOException {
        CardState state = new CardState();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                state = (CardState) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException("Can not read card state " + file, e);
            }
        }
        state.file = file;
        return state;
    }

    /**
     * Forgets the installed packages and returns to the lowest security level.
     */
    void reset() {
        installedCapFiles.clear();
        currentSecurityLevel = 0;
    }

    void flush() {
        if (file == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new UncheckedIOException("Can not write card state " + file, e);
        }
    }
}
