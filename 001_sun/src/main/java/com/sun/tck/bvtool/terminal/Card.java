/*
 * Keeps card state for messaging tests: key pairs with their message counters, the current key
 * version and security level, and the packages and applets recorded as installed, all in a shared
 * CardState that flush persists. Counter and key lookups use state.keys indexed by
 * state.keyVersion, so a pair must be added for that version before the counter methods,
 * logCardInfo or toString run. increaseCounter and decreaseCounter halve a window between
 * lowCounter and highCounter, and move to the next key version when the window closes or the
 * counter reaches MAX_COUNTER. The static levels table, indexed by state.currentSecurityLevel,
 * sets the counter mode and whether getKIC returns a key.
 */
package com.sun.tck.bvtool.terminal;

import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.FatalException;
import com.sun.tck.bvtool.security.KeyDescr;
import com.sun.tck.bvtool.security.KeyType;
import com.sun.tck.bvtool.sms.Phone;
import com.sun.tck.me.utils.User;
import com.sun.tck.me.utils.Utils;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class Card {

    static final int NUMBER_OF_KEYS = 16;
    public static final int NUMBER_OF_GSM_KEYS = 5;

    /**
     * confirmCounter switches key once the counter reaches this value; increaseCounter uses
     * MAX_COUNTER + 1 (65536) as the upper bound while highCounter is 0.
     */
    public static int MAX_COUNTER =  65535; // 65536 - 1

    public static final int    DEFAULT_KEY   = 0x01;

    /**
     * Counter search window: increaseCounter raises lowCounter and decreaseCounter lowers
     * highCounter to the current counter before trying the midpoint; highCounter 0 means there is
     * no upper bound yet.
     */
    public int lowCounter;
    public int highCounter;
    public int counterStep = 16;

    public boolean isInitalized;
    
    private User user = new User(User.NOT_INTERACTIVE);

    /**
     * A package already recorded keeps its first applet list, and the state is flushed either way.
     */
    public void notifyRegisteredCapFile(AppletID packageID, AppletProperties[] applets) {

        String aidRep = Utils.canonize(packageID.getBytes());

        if (!state.installedCapFiles.containsKey(aidRep)) {
            state.installedCapFiles.put(aidRep, toStringList(applets));
        }
        state.flush();
    }

    /**
     * Returns the stored list itself, not a copy; an unknown package gives a new empty list.
     */
    public ArrayList<String> getInstalledApplets(AppletID packAID) {
        ArrayList<String> retVal = state.installedCapFiles.get(Utils.canonize(packAID.getBytes()));
        return retVal == null ? new ArrayList<String>() : retVal;
    }

    public List<AppletID> getInstalledPackages() {

        ArrayList<AppletID> retVal = new ArrayList<AppletID>();
        for (String key : state.installedCapFiles.keySet()) {
            retVal.add(new AppletID(Utils.parse(key)));
        }
        return retVal;
    }

    public void notifyDeletedCapFile(AppletID aid) {
        String aidRep = Utils.canonize(aid.getBytes());
        if (state.installedCapFiles.containsKey(aidRep)) {
            state.installedCapFiles.remove(aidRep);
        }
        state.flush();
    }

    public void setUser(User user) {
        this.user = user != null ? user : new User(User.NOT_INTERACTIVE);
    }

    public void logCardInfo() {

        int cntr = getCounter();

        user.log("COUNTER=" + cntr + "(0x" + Integer.toHexString(cntr) + ")");
        user.log("SECURITY-LEVEL=" + levels[state.currentSecurityLevel]);
        user.log("KEY-VERSION=" + state.keyVersion);
    }

    /**
     * The keys are transient, so serializing a Pair keeps only its counter and a deserialized Pair
     * has null keys.
     */
    static class Pair implements Serializable {

        private static final long serialVersionUID = -2627281906843010373L;
        private transient KeyDescr KID;
        private transient KeyDescr KIC;
        private int counter;

        public Pair(KeyDescr KID, KeyDescr KIC, int counter) {
            this.KID = KID;
            this.KIC = KIC;
            this.counter = counter;
        }

        public KeyDescr getKID() {
            return KID;
        }

        public KeyDescr getKIC() {
            return KIC;
        }

        @Override
        public String toString() {
            return "(Pair KID=" + KID + " KIC=" + KIC + " counter=" + counter + ')' ;
        }
    }

    public static enum ReplyMode {

        NO_REPLY(0),
        REQUIRED(1),
        ONLY_IF_ERROR(2);
        private byte code;

        public byte code() {
            return code;
        }

        ReplyMode(int code) {
            this.code = (byte) code;
        }
    }

    /**
     * encodeSPI shifts this code left by 3 into the first byte.
     */
    public static enum CounterMode {

        NO_COUNTER(0),
        NO_CHECKING(1),
        PROCESS_IF_HIGHER(2),
        PROCESS_IF_NEXT(3);
        private byte code;

        public byte code() {
            return code;
        }

        CounterMode(int code) {
            this.code = (byte) code;
        }
    }

    public static enum SignatureMode {

        NONE(0),
        RedundancyCheck(1),
        CryptographicChecksum(2),
        DigitalSignature(3);
        private byte code;

        public byte code() {
            return code;
        }

        SignatureMode(int code) {
            this.code = (byte) code;
        }
    }

    /**
     * Only counterMode and doEncryption differ between levels; the reply settings keep the same
     * defaults in every entry.
     */
    private static class SecurityLevel {

        private ReplyMode replyMode = ReplyMode.REQUIRED;
        private SignatureMode replySignature = SignatureMode.CryptographicChecksum;
        private boolean isReplyCiphered = false;
        boolean doEncryption;
        CounterMode counterMode;

        public SecurityLevel(CounterMode counterMode, boolean doEncryption) {
            this.doEncryption = doEncryption;
            this.counterMode = counterMode;
        }

        @Override
        public String toString() {
            return "(SecurityLevel doEncryption=" + doEncryption
                    + " counterMode=" + counterMode
                    + ')';
        }
    }

    /**
     * Indexed by state.currentSecurityLevel, with one pair for each of NO_COUNTER, NO_CHECKING,
     * PROCESS_IF_NEXT and PROCESS_IF_HIGHER in that order; even indexes are unencrypted and odd
     * ones encrypted, so level 5 is PROCESS_IF_NEXT with encryption.
     */
    private static SecurityLevel[] levels = {
                 new SecurityLevel (CounterMode.NO_COUNTER,
                                                   false),
                 new SecurityLevel (CounterMode.NO_COUNTER,
                                                   true),
                
                 new SecurityLevel (CounterMode.NO_CHECKING,
                                                    false),
                 new SecurityLevel (CounterMode.NO_CHECKING,
                                                    true),

                 new SecurityLevel (CounterMode.PROCESS_IF_NEXT,
                                                   false),
                 new SecurityLevel (CounterMode.PROCESS_IF_NEXT,
                                                   true),

                 new SecurityLevel (CounterMode.PROCESS_IF_HIGHER,
                                                  false),
                 new SecurityLevel (CounterMode.PROCESS_IF_HIGHER,
                                                  true),

            };

    CardState state;

    Card() {
        state = new CardState();
        state.keyVersion = DEFAULT_KEY;
    }

    /**
     * A null state is replaced by a new one, and KID and KIC are stored for keyVersion.
     */
    public Card(CardState state, String iccid, int keyVersion,
            String KID, String KIC) throws GeneralSecurityException {
        this.state = state == null ? new CardState() : state;
        this.state.iccid = iccid;
        this.state.keyVersion = keyVersion;
        addKey(this.state.keyVersion, KID, KIC);
    }

    /**
     * Picks the type from string length only: more than 32 characters gives TRIPLE_DES_CBC, 17 to
     * 32 gives TRIPLE_DES_CBC_2_OF_3, and 16 or fewer gives DES_CBC.
     */
    public static KeyType detect(String key) {

        if (key.length() > 32) {
            return KeyType.TRIPLE_DES_CBC;  // key options 3
        } else if (key.length() > 16) {
            return KeyType.TRIPLE_DES_CBC_2_OF_3;  // TDes
        } else {
            return KeyType.DES_CBC;
        }
    }

    /**
     * Card Constructor
     *
     * @param iccid - ICCID
     */
    public Card(CardState state, String iccid) {
        this.state = state == null ? new CardState() : state;
        this.state.keyVersion = DEFAULT_KEY;
        this.state.iccid = iccid;
    }

    public void reset() {
        state.reset();
    }

    /**
     * Advances only when the next version is below NUMBER_OF_GSM_KEYS (5) and already has a pair,
     * then restarts the window at 0 to 0xfff0 (65520); otherwise it throws and the version stays
     * unchanged.
     */
    public int changeKeyVersion() throws FatalException {

        int newKeyVersion = state.keyVersion + 1;

        if (newKeyVersion < NUMBER_OF_GSM_KEYS &&
            state.keys[newKeyVersion] != null) {

            state.keyVersion = ++state.keyVersion;
            lowCounter  = 0;
            highCounter = (0xfff0);

            user.log("Change-key-version-to:" + state.keyVersion);
            return state.keyVersion;

        } else {
            throw new FatalException(FatalException.Scope.Card, "Number of the supported keys has been exceed");
        }
    }

    /**
     * PROCESS_IF_HIGHER just adds counterStep, so 100 becomes 116. Otherwise it bisects: counter 1
     * with highCounter 0 gives bounds 1 and 65536, and the new counter is (1 + 65536) / 2 - 1 =
     * 32767, logged as 32768.
     */
    public void increaseCounter() throws FatalException {

        CounterMode mode = levels[state.currentSecurityLevel].counterMode;

        if (mode == CounterMode.PROCESS_IF_HIGHER) {
            lowCounter = getCounter();
            setCounter(lowCounter + counterStep);
            return;
        }

        if (highCounter == 0) {
            highCounter = MAX_COUNTER + 1;
        }

        lowCounter = getCounter();

        // When the window has closed, this switches key and resets the bounds, so the midpoint
        // below uses the new bounds.
        checkCountersRange();

        int newCounter = (lowCounter + highCounter) / 2 - 1;

        // Forces progress when the midpoint equals the current counter: low 10 and high 13 give
        // 10, which is raised to 11.
        if (newCounter == getCounter()) ++newCounter; // a special case

        setCounter(newCounter);
        
        user.log("Increase-Counter-to:" + (newCounter+1));
    }

    /**
     * lowCounter is kept from earlier calls: low 0 and counter 32767 give 32767 / 2 - 1 = 16382,
     * and a midpoint equal to the counter is lowered by one.
     */
    public void decreaseCounter() throws FatalException {

        highCounter = getCounter();

        checkCountersRange();

        int newCounter = (lowCounter + highCounter) / 2 - 1;

        if (newCounter == getCounter()) --newCounter; // a special case
        setCounter(newCounter);
        
        user.log("Decrease-Counter-to:" + (newCounter+1));
    }

    /**
     * A gap of fewer than 2 leaves no untried value between the bounds; changeKeyVersion throws
     * FatalException when no further key is left.
     */
    private void checkCountersRange() throws FatalException {
        if (highCounter - lowCounter < 2) {
            changeKeyVersion();
        }
    }

    public Phone getPhone() {
        return state.phone;
    }

    public Phone getServiceCenterPhone() {
        return state.phone;
    }

    /**
     * Past the last entry of levels, the level is restored before throwing, so the index stays
     * inside the table.
     */
    public void increaseSecurityLevel() throws FatalException {
        state.currentSecurityLevel++;

        if (state.currentSecurityLevel < levels.length) {

            if (user != null) {
                user.log("Increasing security level to #" + state.currentSecurityLevel + "="
                        + levels[state.currentSecurityLevel]);
            }
        } else {
            state.currentSecurityLevel--;
            throw new FatalException(FatalException.Scope.Card, "There is no higher security level");
        }
    }

    public void setCounter(int counter) {
        state.keys[state.keyVersion].counter = counter;
    }

    public int getCounter() {
        return state.keys[state.keyVersion].counter;
    }

    /**
     * At or above MAX_COUNTER the key switches first and the new key's counter is incremented;
     * without a further key it throws before incrementing.
     */
    public void confirmCounter() throws FatalException {

        if (state.keys[state.keyVersion].counter >= MAX_COUNTER) {
            changeKeyVersion();
        }

        ++state.keys[state.keyVersion].counter; // always confirm counter
    }

    public boolean isReplyCiphered() {
        return levels[state.currentSecurityLevel].isReplyCiphered;
    }

    final public void addKey(int keyId, String KID, String KIC) throws GeneralSecurityException {
        addKey(keyId, KID == null ? null : detect(KID), KID, KIC == null ? null : detect(KIC), KIC);
    }

    final public void addKey(int keyId, KeyType kidType, String KID, KeyType kicType, String KIC) throws GeneralSecurityException {

        KeyDescr kid = KID == null ? null : new KeyDescr(kidType, keyId, Utils.parse(KID));
        KeyDescr kic = KIC == null ? null : new KeyDescr(kicType, keyId, Utils.parse(KIC));
        // When the upper nibble is zero, keyId itself is the index (0x03 gives 3); otherwise the
        // upper nibble is used (0x25 gives 2). A replaced pair keeps its counter, and a new one
        // starts at 1.
        int index = (keyId & 0xF0) == 0 ? keyId : ((keyId >> 4) & 0xF);
        int counter = state.keys[index] == null ? 1 : state.keys[index].counter;
        state.keys[index] = new Pair(kid, kic, counter);
    }

    /**
     * Puts the version in the upper nibble, where getKID(int) reads it: version 2 becomes 0x20,
     * which maps to index 2.
     */
    public KeyDescr getKID() {
        return getKID(state.keyVersion << 4);
    }

    public KeyDescr getKID(int KID) {
        KID = 0xF & (KID >> 4);
        Pair pair = state.keys[KID];
        return pair == null ? null : pair.KID;
    }

    public KeyDescr getKIC() {
        return getKIC(state.keyVersion << 4);
    }

    public KeyDescr getKIC(int KIC) {

        // Levels without encryption return no KIC even when one is stored, which also leaves bit 2
        // clear in encodeSPI.
        if (!levels[state.currentSecurityLevel].doEncryption) {
            return null;
        }

        KIC = 0xF & (KIC >> 4);
        Pair pair = state.keys[KIC];
        return pair == null ? null : pair.KIC;
    }

    public void init() throws Exception {
    }

    public void setKeyVersion(int version) {
        state.keyVersion = version;    
    }

    public void setSecurityLevel(int level) {
        state.currentSecurityLevel = level;
    }

    /**
     * First byte: counter mode code in bits 3 and 4, KID checksum code in the low bits, and bit 2
     * when getKIC returns a key; for example, level 3 with a KIC sets 0x08 | 0x04.
     */
    public short encodeSPI() {

        byte first = (byte)(levels[state.currentSecurityLevel].counterMode.code() << 3);
        KeyDescr key = getKID();
        first |= key != null ? key.checksum.getCode() : (byte)0;


        key = getKIC();
        first |= key != null ? (1 << 2) : 0;

        byte second = 0;

        second |= (levels[state.currentSecurityLevel]).replyMode.code();
        second |= (levels[state.currentSecurityLevel]).replySignature.code() << 2;
        second |= isReplyCiphered() ? 0x10 : 0;
        second |= 1; //sms
        // Returns first in the high byte and 0x21 in the low byte, so a first byte of 0x0D gives
        // 0x0D21.
        return (short)((first << 8) | (0x21  /*PID*/));
    }

    @Override
    public String toString() {
        return "(SESSION security-level#" + state.currentSecurityLevel + "="
                + levels[state.currentSecurityLevel]
                + "\n    ICCID=" + state.iccid
                + "\n    counter=" + state.keys[state.keyVersion].counter
                + "\n    KID=" + getKID()
                + "\n    KIC=" + getKIC()
                + "\n    SPI=" + Integer.toBinaryString(encodeSPI())
                + ')';
    }

    public void flush() {

        state.flush();
    }

    private static ArrayList<String> toStringList(AppletProperties[] list) {

        ArrayList<String> retVal = new ArrayList<String>();
        for (AppletProperties applet : list) {
            retVal.add(Utils.canonize(applet.getAID().getBytes()));
        }
        return retVal;
    }
}
