/*
 * Simulates a SIM card's secure-messaging state: keys, per-key counters, security level, ICCID and
 * installed CAP files, all held in a shared CardState object and written out with flush(). Keys
 * are stored as KID/KIC pairs in state.keys, indexed by key version, and every counter method
 * reads the pair at the current state.keyVersion, so a key must be stored there first.
 * increaseCounter and decreaseCounter search for a counter value by bisecting between lowCounter
 * and highCounter, and move to the next key version when the range closes. encodeSPI derives the
 * SPI from the current security level and whether keys are present, and log messages go through
 * the User.
 */
package com.sun.tck.bvtool.terminal;

import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.FatalException;
import com.sun.tck.bvtool.etsi.security.KeyDescr;
import com.sun.tck.bvtool.etsi.security.KeyType;
import com.sun.tck.me.utils.User;
import com.sun.tck.me.utils.Utils;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * This class simulates a SIM card and allows to update information stored on it.
 */
public class Card {

    /**
     * Highest counter value, 65535. confirmCounter moves to the next key version once a counter
     * reaches it, and increaseCounter uses 65536 as the open upper bound.
     */
    private static final int  MAX_COUNTER     = 0xFFFF;
    public static final int   DEFAULT_KEY     = 0x01;
    // handle no more then:
    static final int          NUMBER_OF_KEYS  = 16;
    public static final int   NUMBER_OF_GSM_KEYS    = 5;
    
    public              int   lowCounter;
    public              int   highCounter;
    /**
     * Step added to the counter in PROCESS_IF_HIGHER mode. It defaults to 16.
     */
    public              int   counterStep     = NUMBER_OF_KEYS;
    public              boolean isInitalized  = false; 
    /**
     * Position in the keys array of configure where the GSM key triples start.
     */
    private             int   gsmKeyOffset    = 14;

    private User user = new User(User.NOT_INTERACTIVE);

    CardState state;


    /**
     * Keys the package by its canonical AID string and stores the canonical AIDs of its applets.
     * An already registered package keeps its first list. State is flushed in every case.
     */
    public void notifyRegisteredCapFile(AppletID packageID, AppletProperties[] applets) {
        String aidRep = Utils.canonize(packageID.getBytes());
        if (!state.installedCapFiles.containsKey(aidRep)) {
            state.installedCapFiles.put(aidRep, toStringList(applets));
        }
        state.flush();
    }

    /**
     * Removes the package entry if present; state is flushed even when nothing was removed.
     */
    public void notifyDeletedCapFile(AppletID aid) {
        String aidRep = Utils.canonize(aid.getBytes());
        if (state.installedCapFiles.containsKey(aidRep)) {
            state.installedCapFiles.remove(aidRep);
        }
        state.flush();
    }

    /**
     * A null user is replaced by a non-interactive one, so logging never has to check for null.
     */
    public void setUser(User user) {
        this.user = (user != null) ? user : new User(User.NOT_INTERACTIVE);
    }

    public void logCardInfo() {
        user.log("COUNTER=" + getCounter());
        user.log("SECURITY-LEVEL=" + levels[state.currentSecurityLevel]);
        user.log("KEY-VERSION=" + state.keyVersion);
    }


    /**
     * KID and KIC are transient, so only the counter survives serialization; a deserialized Pair
     * returns null from both key getters.
     */
    static class Pair implements Serializable {
        private static final long serialVersionUID = -2627281906843010373L;
        private transient KeyDescr KID;
        private transient KeyDescr KIC;
        
        // counter need to be serilized:
        private int counter;
        
        public Pair(KeyDescr KID, KeyDescr KIC, int counter) {
            this.KID = KID; this.KIC = KIC;
            this.counter = counter;
        }
        
        public KeyDescr getKID() {return KID;}
        public KeyDescr getKIC() {return KIC;}
        
        public String toString() {
            return "(Pair" + " KID=" + KID + " KIC=" +  KIC + " counter=" + counter + ')';
        }
    }

    //TODO: XXX: create singlton?
    /** Instantiate card API */
    Card(){
        state = new CardState();
        state.keyVersion = DEFAULT_KEY;
    }
    
    /**
     * Stores the KID/KIC pair as a two-key triple-DES key under the given key version, so counter
     * methods work immediately.
     */
    public Card(CardState state, String iccid, int keyVersion, String KID, String KIC) throws GeneralSecurityException {
        this.state = (state == null) ? new CardState() : state;
        this.state.iccid = iccid;
        this.state.keyVersion  = keyVersion;
        addKey(KeyType.TRIPLE_DES_CBC_2_OF_3, this.state.keyVersion, KID, KIC);
    }

    public Card(CardState state, String iccid, String [] keys) throws GeneralSecurityException {
        this.state = (state == null) ? new CardState() : state;
        this.state.keyVersion = DEFAULT_KEY;
        configure(iccid, keys);
    }

    /**
     * Fills key versions 1 to 4 from triples in keys, starting at gsmKeyOffset. For id 1, keys[15]
     * is the KID and keys[14] the KIC. For id 4 they are keys[24] and keys[23], so the array needs
     * at least 25 entries.
     */
    final void configure(String iccid, String [] keys) throws GeneralSecurityException {
        state.iccid = iccid;
        for (int id = 1; id < (NUMBER_OF_GSM_KEYS); id++) {
            addKey(KeyType.TRIPLE_DES_CBC_2_OF_3, id, keys[(gsmKeyOffset + (id-1) * 3) + 1],   keys[(gsmKeyOffset + (id-1) * 3)]);
        }
    }

    public void reset() {
        this.state.reset();
    }

    /** Changes key version counting up. If all versions were exceeded
     * a FatalException is thrown. */
    public int changeKeyVersion() throws FatalException {
        
        // go to next key
        int newKeyVersion = state.keyVersion+1;

        // Only versions up to 4 can be reached, and the next slot must hold a key. The length test
        // runs first, so keys is never indexed at 5 or above.
        if (newKeyVersion >= NUMBER_OF_GSM_KEYS || state.keys[newKeyVersion] == null) {
            throw new FatalException(FatalException.Scope.Card, "Number of the supported keys has been exceed");
        }

        state.keyVersion++; 

        // reset counter
        // TODO: 0 or DMIN?
        lowCounter = 0;
        // Reopens the bisection range for the new key: the upper bound is 65536 - 16 = 65520.
        highCounter = MAX_COUNTER + 1 - NUMBER_OF_KEYS;

        user.log("Change-key-version-to:" + state.keyVersion);

        return state.keyVersion;
    }

    /**
     * With PROCESS_IF_HIGHER the counter just jumps by counterStep. Otherwise the current value
     * becomes the lower bound and the counter is set to the midpoint minus one. Example: counter 1
     * and highCounter 0 (treated as 65536) gives (1 + 65536) / 2 - 1 = 32767, logged as 32768.
     */
    public void increaseCounter() throws FatalException {
        
        CounterMode mode = levels[state.currentSecurityLevel].counterMode;
        if (mode == CounterMode.PROCESS_IF_HIGHER) {
            lowCounter = getCounter();
            setCounter (lowCounter + counterStep);  
            return;
        }
        
        if (highCounter == 0) {
            highCounter = MAX_COUNTER+1;
        }

        lowCounter = getCounter();

        // Runs after lowCounter is set, so a key-version change here overrides the bounds to 0 and
        // 65520. The next line then gives (0 + 65520) / 2 - 1 = 32759.
        checkCountersRange();
        
        int newCounter = ((lowCounter + highCounter) / 2) - 1;
        // Guarantees progress when the midpoint lands on the current value. Example: low 10 and
        // high 13 give 10, which is bumped to 11.
        if (newCounter == getCounter()) {
          newCounter++;
        }
         
         
        setCounter (newCounter);
        // Logs newCounter + 1, the value confirmCounter would leave after its increment.
        user.log("Increase-Counter-to:" +  ( newCounter  +1));
    }

    
    /** 
     * Calculate next counter value */
    public void decreaseCounter() throws FatalException {
  
        // The current value becomes the upper bound, and the counter moves to the midpoint below
        // it. Example: low 0 and high 32767 give 16382, decremented again only if that equals the
        // current value.
        highCounter = getCounter();
        
        checkCountersRange();
        
        int newCounter = ((lowCounter + highCounter) / 2)-1;

        if (newCounter == getCounter()) {
            newCounter--;
        }

        setCounter (newCounter);

        user.log("Decrease-Counter-to:" +  ( newCounter  +1));
    }

    private void checkCountersRange() throws FatalException {
        // A gap under 2 leaves no untried value between the bounds, so the next key version is
        // used. That throws FatalException when no version is left.
        if (highCounter - lowCounter < 2) {
            changeKeyVersion();
        }
    }


    public byte[] getPhone()        {return state.phone;}


//-----------------------------------------------
    
    
    // ---- security attributes -----
    public enum ReplyMode {
        NO_REPLY  (0), 
        REQUIRED  (1), 
        ONLY_IF_ERROR(2);

        /**
         * Numeric code used when composing the SPI bits.
         */
        private byte code;
        
        public byte code() { return code;}
        ReplyMode (int code) { this.code = (byte)code;}
    }


    public enum CounterMode {
        NO_COUNTER  (0), 
        NO_CHECKING (1), 
        PROCESS_IF_HIGHER (2), 
        PROCESS_IF_NEXT   (3); 

        
        private byte code;
        
        public byte code() { return code;}
        CounterMode (int code) { this.code = (byte)code;}
    }

    public enum SignatureMode {
        NONE (0), 
        RedundancyCheck( 1), 
        CryptographicChecksum(2), 
        DigitalSignature(3); 
        
        private byte code;
        
        public byte code() { return code;}
        SignatureMode (int code) { this.code = (byte)code;}
    }


    //--------------------------------------------
    // Simplified security levels 
    // 
    // TODO: Think how to do things: design simplified? 
    private static class SecurityLevel {
        private ReplyMode replyMode         = ReplyMode.REQUIRED;
        private SignatureMode replySignature = SignatureMode.CryptographicChecksum;
        private boolean isReplyCiphered     = false;

        boolean doEncryption;
        CounterMode counterMode;

        public SecurityLevel(CounterMode counterMode, boolean doEncryption) {
            this.doEncryption=doEncryption; 
            this.counterMode=counterMode; 
        }
        public String toString() {return "(SecurityLevel"
            + " doEncryption=" + doEncryption 
            + " counterMode=" + counterMode 
            + ')';
        }

    }

    
    /**
     * Indexed by state.currentSecurityLevel. Four counter modes each appear twice; even indices do
     * no encryption and odd indices do.
     */
    private static SecurityLevel [] levels = new SecurityLevel[]{ 
        new SecurityLevel (CounterMode.NO_COUNTER,              false      ),
        new SecurityLevel (CounterMode.NO_COUNTER,              true       ),
        new SecurityLevel (CounterMode.NO_CHECKING,             false      ),
        new SecurityLevel (CounterMode.NO_CHECKING,             true       ),
        new SecurityLevel (CounterMode.PROCESS_IF_NEXT,         false      ),
        new SecurityLevel (CounterMode.PROCESS_IF_NEXT,         true       ),
        new SecurityLevel (CounterMode.PROCESS_IF_HIGHER,       false      ),
        new SecurityLevel (CounterMode.PROCESS_IF_HIGHER,       true       ),
    };

    
    public void increaseSecurityLevel() throws FatalException {
        // On overflow the increment is undone, so the level stays at the highest index before the
        // exception.
        state.currentSecurityLevel++;
        if (state.currentSecurityLevel >= levels.length) {
            state.currentSecurityLevel--;
            throw new FatalException(FatalException.Scope.Card,  "There is no higher security level");
        }
        if (user!=null) {
            user.log("Increasing security level to #"+state.currentSecurityLevel + "=" + levels[state.currentSecurityLevel]);
        }
    }

    /** Sets the counter value on current key */
    public void setCounter(int counter) {
        // Writes into the pair at the current key version, so that slot must hold a key.
        state.keys[state.keyVersion].counter= counter;
    }

    public int getCounter() {
        return  state.keys[state.keyVersion].counter;
    }

    /** Confirms the counter value: takes into account it is used */
    public void confirmCounter() throws FatalException {
        
        // A counter at 65535 or above moves to the next key first, and then the new key's counter
        // is incremented.
        if (state.keys[state.keyVersion].counter >= MAX_COUNTER) {
            changeKeyVersion();
        }

        state.keys[state.keyVersion].counter++;
    }


    public boolean isReplyCiphered()             {return levels[state.currentSecurityLevel].isReplyCiphered;
    }


    /**
     * Stores a KID/KIC pair. A key id with an empty upper nibble is used
     * as the key index directly, otherwise the upper nibble is the index.
     * The counter of an already stored key is kept.
     */
    public final void addKey(KeyType type, int keyId, String KID, String KIC) throws GeneralSecurityException {
        KeyDescr kid = KID == null ? null : new KeyDescr(type, keyId, Utils.parse(KID));
        KeyDescr kic = KIC == null ? null : new KeyDescr(type, keyId, Utils.parse(KIC));

        // Key id 0x03 is stored at index 3 and 0x21 at index 2. A new slot starts its counter at
        // 1.
        int index = (keyId & 0xF0) == 0 ? keyId : (((keyId >> 4) & 0x0F));
        int counter = (state.keys[index] == null) ? 1 : state.keys[index].counter;
        state.keys[index] = new Pair(kid, kic, counter);
    }

    public KeyDescr getKID() {
        // Puts the version into the upper nibble, where getKID(int) reads it back: version 2
        // becomes 0x20 and then index 2.
        return getKID(state.keyVersion << 4); 
    }

    public KeyDescr getKID(int KID) {
        // Only bits 4 to 7 choose the slot; the low nibble is ignored.
        KID = 0x0F & (KID >> 4);
        Pair pair = state.keys[KID];
        return pair == null ? null : pair.KID;
    }


    public KeyDescr getKIC() {
        return getKIC(state.keyVersion << 4); 
    }


    public KeyDescr getKIC(int KIC) {     
        
        // Levels without encryption report no KIC, whatever is stored, and this also clears the
        // KIC bit in encodeSPI.
        if (!levels[state.currentSecurityLevel].doEncryption)
            return null;

        KIC = 0x0F & (KIC >> 4);
        Pair pair = state.keys[KIC];
        return pair == null ? null : pair.KIC;
    }

    
    public void setKeyVersion(int version) {
        this.state.keyVersion = version;
    }

    public  void init() throws Exception{}

    /**
     * The level is not range checked; a value outside 0 to 7 fails at the next levels lookup.
     */
    public void setSecurityLevel(int level) {
        state.currentSecurityLevel=level;
    }

    public short encodeSPI() {

        byte b1 = 0;
        // The first SPI byte is the counter mode code in bits 3 and 4, the KID checksum code in
        // the low bits, and 0x04 when a KIC is in effect. Example: level 7 (PROCESS_IF_HIGHER,
        // code 2) with a KIC gives 0x14 plus the checksum code.
        b1 |= levels[state.currentSecurityLevel].counterMode.code() << 3;  
        
        // temporal 
        KeyDescr key = getKID(); 
        b1 |= ((key != null) ? key.checksum.getCode() : 0);
        key = getKIC();
        b1 |= ((key != null) ? 0x04 : 0); 

        byte b2 = 0;
        b2 |= levels[state.currentSecurityLevel].replyMode.code();    
        b2 |= levels[state.currentSecurityLevel].replySignature.code() << 2;    
        b2 |= isReplyCiphered() ? 1 << 4 : 0;

        b2 |= 0x01; // Toolkit application

        // the second SPI byte is currently fixed to 0x21
        short SPI = (short) (b1 << 8 | 0x21);  

        return SPI; 

    }

    /**
     * Reads the counter of the current key directly, so a missing key at that version fails here.
     */
    public String toString() {
        return "(SESSION" +
            " security-level#"+state.currentSecurityLevel+"=" + levels[state.currentSecurityLevel] + 
            "\n    ICCID=" + state.iccid +
            "\n    counter=" + state.keys[state.keyVersion].counter +
            "\n    KID=" + getKID() +
            "\n    KIC=" + getKIC() +
            "\n    SPI=" + Integer.toBinaryString(encodeSPI()) +
            ')';
    }

    public void flush() {
        this.state.flush();
    }
    
    /**
     * Returns the canonical AID of each applet in array order.
     */
    private static ArrayList<String> toStringList(AppletProperties[] list) {
        ArrayList<String> retVal = new ArrayList<String>();
        for(AppletProperties applet: list) {
            retVal.add(Utils.canonize(applet.getAID().getBytes()));
        }
        return retVal;
    }


} //class Card
