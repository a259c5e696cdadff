package com.sun.tck.bvtool.etsi.gp;

import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.bvtool.terminal.CardState;
import com.sun.tck.me.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The card that a tool talks to over SMS, made from the options it is given (set through
 * CommandLineAdapter as -ICCID, -KID, -KIC, -KeyVersion, -SecurityLevel and -StorageDir): the
 * ICCID, the keys of the key version (hex, 8, 16 or 24 bytes), the security level to start at
 * (0 to 7) and the folder that keeps the card's state, its counters, between runs (a file named
 * by the ICCID; none, and the state lasts as long as the run).
 */
public class GSMCardConfigurator {

    private static final int SECURITY_LEVELS = 8;

    private String iccid;

    private String kid;

    private String kic;

    private int keyVersion = Card.DEFAULT_KEY;

    private int securityLevel;

    private File storageDir;

    private Card card;

    public void setICCID(String iccid) {
        this.iccid = iccid;
    }

    public void setKID(String kid) {
        this.kid = kid;
    }

    public void setKIC(String kic) {
        this.kic = kic;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    public void setSecurityLevel(int securityLevel) {
        this.securityLevel = securityLevel;
    }

    public void setStorageDir(File storageDir) {
        this.storageDir = storageDir;
    }

    /**
     * Makes the card, when the options are valid; otherwise there is none.
     */
    public void init() throws IOException, GeneralSecurityException {
        card = null;
        if (findProblem() == null) {
            CardState state = storageDir == null ? new CardState() : CardState.load(new File(storageDir, iccid));
            card = new Card(state, iccid, keyVersion, kid, kic);
            card.setSecurityLevel(securityLevel);
        }
    }

    /**
     * @throws IllegalArgumentException telling the first option that is missing or wrong
     */
    public void validate() {
        String problem = findProblem();
        if (problem != null) {
            throw new IllegalArgumentException(problem);
        }
    }

    private String findProblem() {
        if (iccid == null || iccid.isEmpty()) {
            return "the card is not given: -ICCID is missing";
        } else if (!isKey(kid)) {
            return "-KID must be a key of 8, 16 or 24 bytes in hex: " + kid;
        } else if (!isKey(kic)) {
            return "-KIC must be a key of 8, 16 or 24 bytes in hex: " + kic;
        } else if (keyVersion < 1 || keyVersion > 15) {
            return "-KeyVersion must be from 1 to 15: " + keyVersion;
        } else if (securityLevel < 0 || securityLevel >= SECURITY_LEVELS) {
            return "-SecurityLevel must be from 0 to " + (SECURITY_LEVELS - 1) + ": " + securityLevel;
        }
        return null;
    }

    private static boolean isKey(String key) {
        return key != null && Utils.isHexString(key) && (key.length() == 16 || key.length() == 32 || key.length() == 48);
    }

    /**
     * @return the card made by init, null if there is none
     */
    public Card getCard() {
        return card;
    }

    /**
     * Keeps the card's state.
     */
    public void close() {
        if (card != null) {
            card.flush();
        }
    }
}
