/*
 * Drives a smart card through a javax.smartcardio reader to load, install and delete CAP packages
 * and applets via a card-manager installer, and exposes the same operations as command-line
 * commands. startTest connects the reader and resetCard sends setup commands. selectInstaller
 * selects the installer and opens an authenticated session at most once while isInSession is set.
 * installCAPFile then runs load (install-for-load plus LOAD blocks) and install
 * (install-for-install plus make-selectable per applet). Every command goes through sendAPDU,
 * which clears isInSession unless isInGPAction is set; sendApduToCardManager also chains GET
 * RESPONSE for 61xx status words. main picks a method by name through invoke.
 */
package com.sun.tck.bvtool.etsi.gp;

import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CardService;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.CommunicationService;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.tck.bvtool.etsi.gsm.StatusCodes;
import com.sun.tck.bvtool.etsi.security.KeyDescr;
import com.sun.tck.bvtool.etsi.tlv.EncodingException;
import com.sun.tck.bvtool.etsi.tlv.TLV;
import com.sun.tck.bvtool.etsi.tlv.TLVEncoder;
import com.sun.tck.bvtool.etsi.tlv.TLVPrototypeFactory;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;
import com.sun.tck.me.utils.CommandLineAdapter;
import com.sun.tck.me.utils.Utils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Card service whose getCommunicationService returns the service itself for every channel, so all
 * traffic shares one reader connection and one session flag.
 */
public class GPCardService implements CJCKCardService, CardService, CommunicationService {

    /**
     * Only the high nibble is used: getGetResponseAPDU combines it with the low nibble of the
     * original CLA, so with 0 and an original CLA of 0x84 the GET RESPONSE CLA becomes 0x04.
     */
    private byte GET_RESPONSE_CLA_BYTE = 0;
    /**
     * Stored by setCardTerminal, which also builds the reader around it and takes the card object
     * used for install and delete notifications.
     */
    private StatefulCardTerminal terminal;
    private static final byte GP_CLA = (byte) 0x80;
    private static final byte JC_CM_CLA = (byte) 0x00;
    private static final byte DELETE_INS = (byte) 0xE4;
    private static final byte INSTALL_INS = (byte) 0xE6;
    private static final byte LOAD_INS = (byte) 0xE8;
    private static final byte SELECT_INS = (byte) 0xA4;
    private static final byte SELECT_BY_DF_NAME = (byte) 0x04;
    private static final byte AID_TAG = (byte) 0x4F;
    public static final byte APPLICATION_SPECIFIC_PARAMETERS_TAG = (byte) 0xC9;
    public static final byte SYSTEM_SPECIFIC_PARAMETERS_TAG = (byte) 0xEF;
    public static final byte VOLATILE_DATA_SPACE_LIMIT_TAG = (byte) 0XC7;
    public static final byte NON_VOLATILE_DATA_SPACE_LIMIT_TAG = (byte) 0XC8;

    // Card-Manager Specific Parameter values:
    public static final byte SECURITY_DOMAIN_PRIVILEDGE = (byte) 0x80;
    public static final byte DAP_VERIFICATION_PRIVILEDGE = (byte) 0xC0;
    public static final byte DELEGATED_MANAGEMENT_PRIVILEDGE = (byte) 0xA0;
    public static final byte CARD_LOCK_PRIVILEDGE = (byte) 0x10;
    public static final byte CARD_TERMINATE_PRIVILEDGE = (byte) 0x08;
    public static final byte DEFAULT_SELECTED_PRIVILEDGE = (byte) 0x04;
    public static final byte CVM_MANAGEMENT_PRIVILEDGE = (byte) 0x02;
    public static final byte MANDATED_DAP_VERIFICATION_PRIVILEDGE = (byte) 0xC1;
    private static final int SW_OK = 0x9000;

    //estimated header length of LOAD APDU
    private static final int HEADER_LENGTH = 37;
    /**
     * 254 bytes, the largest block dataToLoadApdus puts in one LOAD command when getHeaderLength
     * returns 0.
     */
    private static final int APDU_LENGTH = 0xff - 1;
    private static final int APDU_LENGTH_NET = APDU_LENGTH - HEADER_LENGTH;
    /**
     * Log target for out(); when null, out() prints to System.out instead.
     */
    public PrintWriter out;
    protected PrintWriter ref;

    @Override
    public CommunicationService getCommunicationService(int channel) throws CardProxyException {
        return this;
    }

    /**
     * The terminal must also be a javax.smartcardio CardTerminal, because it is handed to the
     * CardReader constructor; the previous reader is replaced.
     */
    public void setCardTerminal(StatefulCardTerminal terminal) {
        this.terminal = terminal;
        cad = new CardReader(terminal);
        card = this.terminal.getInsertedCard();
    }

    protected StatefulCardTerminal getCardTerminal() {
        return terminal;
    }

    /**
     * Thin wrapper over a javax.smartcardio terminal; with no terminal given, init uses the first
     * terminal the default factory lists.
     */
    public static class CardReader {

        private CardTerminal terminal;
        private javax.smartcardio.Card card;

        public CardReader(CardTerminal terminal) {
            this.terminal = terminal;
        }

        public CardReader() {
        }

        /**
         * Waits up to 600000 ms (ten minutes) for a card, connects with any protocol and logs the
         * ATR; an empty terminal list makes get(0) throw, which startTest wraps in a
         * CardProxyException.
         */
        public void init(PrintWriter out) throws Exception {
            if (terminal == null) {
                terminal = TerminalFactory.getDefault().terminals().list().get(0);
            }
            terminal.waitForCardPresent(600000);
            card = terminal.connect("*");
            out.println("ATR: bytes: 0x" + Utils.canonize(card.getATR().getBytes()) + " historical bytes: 0x" + Utils.canonize(card.getATR().getHistoricalBytes()));
            out.flush();
        }

        /**
         * Converts through raw bytes and always uses the basic channel, so init or powerUp must
         * have connected a card first.
         */
        public ResponseAPDU sendAPDU(CommandAPDU capdu) throws Exception {
            javax.smartcardio.CommandAPDU scApdu = new javax.smartcardio.CommandAPDU(capdu.getBytes());
            javax.smartcardio.ResponseAPDU scAnswer = card.getBasicChannel().transmit(scApdu);
            return new ResponseAPDU(scAnswer.getBytes());
        }

        /**
         * Opens a new connection; with the no-argument constructor the terminal is only known
         * after init has run.
         */
        public void powerUp() throws Exception {
            card = terminal.connect("*");
        }

        /**
         * disconnect(true) resets the card, whereas release uses disconnect(false) and clears the
         * field so a second release does nothing.
         */
        public void powerDown() throws Exception {
            card.disconnect(true);
        }

        public void release() throws Exception {
            if (card != null) {
                card.disconnect(false);
                card = null;
            }
        }
    };
    /**
     * Card reader used to talk to the card. It is usually set via the
     * setters, however the default version works as well.
     */
    private CardReader cad = new CardReader();

    /**
     * Security key for GP securing
     */
    private KeyDescr key;

    /**
     * Parser used for TLV structured data.
     */
    protected TLVPrototypeFactory parser;
    protected Card card;

    /**
     * Sets the card reader used by this service.
     */
    public void setCad(CardReader cad) {
        // A reader built with the default constructor has no connection until its init or powerUp
        // runs.
        this.cad = cad;
    }

    public TLVPrototypeFactory getFactory() {
        return parser;
    }

    /**
     * workDir and tr are not used; the reader is initialised before resetCard because resetCard
     * powers up and sends commands through it.
     */
    public void startTest(String workDir, int tr) throws CardProxyException {
        try {
            cad.init(out);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CardProxyException("Can not init terminal:" + ex);
        }
        resetCard();
    }

    /**
     * The three setup commands go through sendAPDU directly, so their status words are not checked
     * and no GET RESPONSE chaining is applied.
     */
    public void resetCard() throws CardProxyException {
        powerUp();
        // card specific key set setup commands
        sendAPDU(new CommandAPDU(Utils.parse("D08111222000112233445566778899aabbccddeeff00112233445566778899aabbccddeeff")));
        sendAPDU(new CommandAPDU(Utils.parse("D080010000")));
        sendAPDU(new CommandAPDU(Utils.parse("D08000003A11FF050001000005404142434445464748494A4B4C4D4E4F404142434445464748494A4B4C4D4E4F404142434445464748494A4B4C4D4E4F0215")));
    }

    /**
     * Convenience overload that parses a hex string into a command before sending.
     */
    private ResponseAPDU send(String str) throws CardProxyException {
        return send(new CommandAPDU(Utils.parse(str)));
    }

    /**
     * Turns any status that StatusCodes does not count as OK or warning into an exception; for
     * example 0x6A80 gives "Unknown SW:0x6a80".
     */
    private ResponseAPDU send(CommandAPDU apdu) throws CardProxyException {
        ResponseAPDU answer = sendApduToCardManager(apdu);
        if (!isOk(answer)) {
            throw new CardProxyException("Unknown SW:" + "0x" + Integer.toHexString(((short) answer.sw() & 0xFFFF)));
        }
        return answer;
    }

    /**
     * Releases the card reader.
     *
     */
    public void stopTest() throws CardProxyException {
        // Release failures are only logged to out, so stopTest never fails because of the reader.
        try {
            cad.release();
        } catch (Exception e) {
            e.printStackTrace(out);
        }
    }

    public void powerUp() throws CardProxyException {
        // A fresh connection has no authenticated session, so the flag is cleared and the next
        // selectInstaller authenticates again.
        isInSession = false;
        out("GP.powerUp()");
        try {
            cad.powerUp();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CardProxyException("Can not powerDown:" + ex);
        }
    }

    public void powerDown() throws CardProxyException {
        out("GP.powerDown()");
        try {
            cad.powerDown();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CardProxyException("Can not powerDown:" + ex);
        }
        // resetDelay is in milliseconds; wait needs the monitor of this object, hence the
        // synchronized block, and an interrupted wait simply ends the delay.
        if (resetDelay > 0) {
            synchronized (this) {
                try {
                    wait(resetDelay);
                } catch (Exception e) {
                    //ignored
                }
            }
        }
    }

    public String convertPackage(String jcastClientPackage, AppletID packageAID, int aMajor, int aMinor, String classRoot, String exportRoot, boolean areExportFilesInBinaryFormat, String targetCapFolder, AppletProperties[] apa) throws CardProxyException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean loadClassFileApplets(String[] packageNames, AppletProperties[] appletProperties, String classesRoot, String capFileName) throws CardProxyException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean loadCapFileApplets(String[] packageFile, AppletProperties[] appletProperties, String capFileName) throws CardProxyException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    /**
     * Set after a successful external authenticate; cleared by powerUp and by every sendAPDU call
     * made while isInGPAction is false.
     */
    boolean isInSession;
    /**
     * Kept true for the whole of installCAPFile so the commands sent inside it leave isInSession
     * set and the session is opened only once.
     */
    boolean isInGPAction;

    public void selectInstaller() throws CardProxyException {
        out("GP.selectInstaller");

        // Outside installCAPFile the next sendAPDU clears the flag again, so callers such as
        // deleteObject repeat the select and authentication each time.
        if (!isInSession) {
            CommandAPDU apdu = new CommandAPDU(JC_CM_CLA, SELECT_INS, SELECT_BY_DF_NAME, (byte) 0x00, installerAid, (byte) 0);
            ResponseAPDU answer = sendAPDU(apdu);
            if (!isOk(answer)) {
                throw new CardProxyException("Can not select installer");
            }
            // The fixed host challenge in the command labelled init update is the same eight bytes
            // later given to createAnswer, which combines it with the card's response data.
            out("START SESSION");
            //init update
            answer = send("80 50 00 00 08 11 22 33 44 55 66 77 88 00");

            //external auth.
            ExternalAuthenticator auth = new ExternalAuthenticator("4041424344454647 48494A4B4C4D4E4F", "4041424344454647 48494A4B4C4D4E4F");
            CommandAPDU extAuth;
            try {
                extAuth = auth.createAnswer(Utils.parse("1122334455667788"), answer.getResponseData());
            } catch (Exception e) {
                e.printStackTrace(out);
                throw new CardProxyException("Can not create External Authenticate:" + e);
            }
            // send throws on a failing status, so isInSession is only set once the authenticate
            // command succeeds.
            send(extAuth);
            isInSession = true;
        }
    }

    /**
     * Builds a 24-byte buffer: bytes 12 to 19 of the raw init-update answer, then the first eight
     * host-challenge bytes at 8 to 15, then 0x80 at 16, remaining bytes zero; the ninth parsed
     * host byte is not copied.
     */
    public void startSession() throws CardProxyException {
        //init update
        byte[] hostChallenge = Utils.parse("11 22 33 44 55 66 77 88 00");

        ResponseAPDU answer = send("80 50 00 00 08 11 22 33 44 55 66 77 88 00");
        byte[] data = answer.getBytes();
        byte[] challenge = new byte[24];
        System.arraycopy(data, 12, challenge, 0, 8);
        System.arraycopy(hostChallenge, 0, challenge, 8, 8);
        challenge[16] = (byte) 0x80; //security level

        send(new CommandAPDU((byte) (0x84), (byte) 0x82, (byte) 0, (byte) 0, createExternalAuthenticate(challenge), (byte) 0));

    }

    /**
     * The first eight bytes of the checksum over the buffer go into a 16-byte array whose last
     * eight bytes stay zero; any failure, including a missing key, becomes a CardProxyException.
     */
    private byte[] createExternalAuthenticate(byte[] challenge) throws CardProxyException {
        byte[] retVal = new byte[8 + 8];
        try {
            key.checksum.update(challenge, 0, challenge.length);
            byte[] hostCryptogram = key.checksum.calculateCheckSum();
            System.arraycopy(hostCryptogram, 0, retVal, 0, 8);
            return retVal;
        } catch (Exception e) {
            throw new CardProxyException("Can not create a response");
        }
    }

    public boolean installCAPFile(AppletProperties[] appletPropertiesArray, String capFileName, String catFileName) throws CardProxyException {
        // Set before selectInstaller so that its session survives the load and install commands;
        // the finally block clears it on every exit path.
        isInGPAction = true;
        try {
            selectInstaller();
            GPCapFileInfo info = GPCapFileInfo.createData(out, capFileName);
            // Applets without a package AID inherit the one read from the CAP file, before the
            // card is notified.
            for (AppletProperties apl : appletPropertiesArray) {
                if (apl.getPackageAID() == null) {
                    apl.setPackageAID(info.packageAID);
                }
            }
            if (card != null) {
                card.notifyRegisteredCapFile(info.packageAID, appletPropertiesArray);
            }
            // The && means install is skipped when load reports failure; catFileName is not used.
            return load(info) && install(info, appletPropertiesArray);
        } catch (CardProxyException e) {
            e.printStackTrace(out);
            throw e;
        } catch (Exception e) {
            e.printStackTrace(out);
            throw new CardProxyException("Exception during cap file installation:" + e);
        } finally {
            isInGPAction = false;
        }
    }

    public boolean load(GPCapFileInfo info) throws Exception {
        out("GP.load " + info);
        // Install-for-load must succeed before any LOAD block is sent.
        if (!installForLoad(info)) {
            out("!! install for load fails.");
            return false;
        }
        List<CommandAPDU> list = dataToLoadApdus(info.data);
        out("list.length=" + list.size());
        // All blocks are sent before any status is checked, so a failing block does not stop the
        // ones after it; the loop then returns false at the first answer that is not OK.
        List<ResponseAPDU> answers = sendApduListToCardManager(list.toArray(new CommandAPDU[list.size()]));
        GPConstants data = GPConstants.getLoad();
        for (ResponseAPDU answer : answers) {
            out("STATUS: " + data.findName(answer.sw()));
            if (!isOk(answer)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Performs the "Install[for Load]" command. selectInstaller should be
     * called first.
     */
    public boolean installForLoad(GPCapFileInfo info) throws Exception {
        out("GP.installForLoad " + info);
        AppletID aid = info.packageAID;
        byte[] aidBytes = aid.getBytes();

        // Layout is the package AID as length plus value, then four zero length bytes; an 8-byte
        // AID gives 13 bytes: 08, the AID, 00 00 00 00.
        byte[] data = new byte[aidBytes.length + 1 + 4];
        int offset = 0;
        offset = encodeArrayAsLV(data, offset, aidBytes);
        // remaining fields are empty
        data[offset++] = 0;
        data[offset++] = 0;
        data[offset++] = 0;
        data[offset++] = 0;
        // P1 0x02 selects install-for-load; Le is 1.
        CommandAPDU apdu = new CommandAPDU(GP_CLA, INSTALL_INS, (byte) 0x02, (byte) 0, data, (byte) 1);
        ResponseAPDU answer = sendApduToCardManager(apdu);
        out("STATUS: " + GPConstants.getInstall().findName(answer.sw()));
        return isOk(answer);
    }
    /**
     * Shared zero-length array returned by nullToEmpty so callers never get null parameters.
     */
    private final static byte[] EMPTY = new byte[0];

    private static byte[] nullToEmpty(byte[] data) {
        return data == null ? EMPTY : data;
    }

    /**
     * Data is package AID, applet AID twice, a privileges length of 1 with the privilege value,
     * the install parameters wrapped as length plus value, and a zero token length; P1 is 0x04.
     */
    public boolean installForInstall(String capFileName, AppletID packageID, AppletProperties applet) throws Exception {
        out("GP.installForInstall " + capFileName + applet);
        // This local encoder hides the out field inside the method, while the out(...) calls still
        // reach the logging method.
        TLVEncoder out = new TLVEncoder(1024);
        byte[] packAidBytes = packageID.getBytes();
        byte[] appletAidBytes = applet.getAID().getBytes();
        encodeArrayAsLV(out, packAidBytes);
        encodeArrayAsLV(out, appletAidBytes);
        encodeArrayAsLV(out, appletAidBytes);
        out.out().write(1); //install privileges length
        out.out().write(applet.getPriviledges());//install privileges
        out.startLV("Install parameters field");
        encodeInstallParameters(out, applet);
        out.end("Install parameters field");
        out.out().write(0); // install token length 0


        CommandAPDU apdu = new CommandAPDU(GP_CLA, INSTALL_INS, (byte) 0x04, (byte) 0, out.toByteArray(), (byte) 1);
        ResponseAPDU answer = sendApduToCardManager(apdu);
        out("STATUS: " + GPConstants.getInstall().findName(answer.sw()));
        return isOk(answer);
    }

    /**
     * Raw GP parameters, when present, are written as they stand and replace both the C9 entry and
     * the space limits.
     */
    protected void encodeInstallParameters(TLVEncoder out, AppletProperties applet) throws EncodingException {
        byte[] applicationParams = nullToEmpty(applet.getParms());
        byte[] gpParams = applet.getGPParameters();
        if (gpParams != null) {
            out.out().write(gpParams);
        } else {
            // Without GP parameters a C9 entry is always written, holding the application
            // parameters or nothing when they are null.
            out.startTag(GPCardService.APPLICATION_SPECIFIC_PARAMETERS_TAG);
            out.out().write(applicationParams);
            out.end();
            encodeNonZeroShortAsTLV(out, VOLATILE_DATA_SPACE_LIMIT_TAG, applet.getVolatileSpace());
            encodeNonZeroShortAsTLV(out, NON_VOLATILE_DATA_SPACE_LIMIT_TAG, applet.getNonVolatileSpace());
        }

    }

    /**
     * Zero means no limit entry at all; any other value is written as two bytes under the given
     * tag.
     */
    private void encodeNonZeroShortAsTLV(TLVEncoder out, byte tag, int value) throws EncodingException {
        if (value != 0) {
            out.startTag(tag);
            out.out().write(value, 2);
            out.end();
        }
    }
    String wA = "A0:00:00:00:62:03:01:0A:01:01:02:01:04:05:01:81";

    /**
     * Layout: two zero length bytes, the applet AID as length plus value, privileges length 1 with
     * value 0, then two zero length bytes, giving 7 + AID length bytes; P1 is 0x08 and capFile is
     * only logged.
     */
    public boolean installForMakeSelectable(String capFile, AppletProperties applet) throws Exception {
        out("GP.installForMakeSelectable " + capFile + " " + applet);
        byte[] aidBytes = applet.getAID().getBytes();

        byte[] data = new byte[7 + aidBytes.length];
        int pos = 0;
        data[pos++] = 0;
        data[pos++] = 0;
        pos = encodeArrayAsLV(data, pos, aidBytes);
        data[pos++] = 1;
        data[pos++] = 0;
        data[pos++] = 0;
        data[pos++] = 0;
        CommandAPDU apdu = new CommandAPDU(GP_CLA, INSTALL_INS, (byte) 0x08, (byte) 0, data, (byte) 1);
        ResponseAPDU answer = sendApduToCardManager(apdu);
        out("STATUS: " + GPConstants.getInstall().findName(answer.sw()));
        return isOk(answer);

    }

    public boolean deleteObject(AppletID aid, boolean isDeleteRelated) throws CardProxyException {
        out("GP.deleteObject " + aid + " deleteRelated=" + isDeleteRelated);
        selectInstaller();
        // P2 0x80 asks for related objects to be deleted as well.
        byte p2 = (byte) (isDeleteRelated ? 0x80 : 0x00);
        byte[] aidBytes = aid.getBytes();
        // tag, length, AID
        byte[] data = new byte[aidBytes.length + 1 + 1];
        data[0] = AID_TAG;
        encodeArrayAsLV(data, 1, aidBytes);
        CommandAPDU apdu = new CommandAPDU(GP_CLA, DELETE_INS, (byte) 0x00, p2, data, (byte) 0);
        ResponseAPDU answer = sendApduToCardManager(apdu);
        out("STATUS: " + GPConstants.getDelete().findName(answer.sw()));
        return isOk(answer);
    }

    /**
     * Writes a single length byte, so lengths above 255 wrap in the cast; returns the offset just
     * past the copied data, for example 9 for an 8-byte array written at 0.
     */
    private int encodeArrayAsLV(byte[] out, int offset, byte[] data) {
        out[offset++] = (byte) data.length;
        System.arraycopy(data, 0, out, offset, data.length);
        return offset + data.length;
    }

    private void encodeArrayAsLV(TLVEncoder out, byte[] data) {
        out.out().write(data.length);
        out.out().write(data);
    }

    /**
     * Warning status words count as success, so callers treat them the same as 9000.
     */
    public static boolean isOk(ResponseAPDU answer) {
        return StatusCodes.isOkOrWarning(answer.sw());
    }

    /**
     * Returns the length of the block header reserved in each LOAD APDU.
     *
     * @return header length
     */
    public int getHeaderLength() {
        // Subclasses can override this to reserve room in every block; 0 lets each block use the
        // full APDU_LENGTH.
        return 0;
    }

    private ArrayList<CommandAPDU> dataToLoadApdus(TLV tlv) throws Exception {
        byte[] data = tlv.toByteArray();
        return dataToLoadApdus(data, 0, data.length);

    }

    /**
     * Split the given data into a number of LOAD APDU frames.
     *
     * @param data data to split
     * @param dataOffset offset of the first byte to send
     * @param dataLength number of bytes to send
     * @return list of LOAD APDUs
     */
    public ArrayList<CommandAPDU> dataToLoadApdus(byte[] data, int dataOffset, int dataLength) {
        // For 600 bytes with a header length of 0 this gives blocks of 254, 254 and 92 bytes
        // numbered 0, 1 and 2; empty input yields an empty list.
        ArrayList<CommandAPDU> retVal = new ArrayList();
        int blockNumber = 0;
        int pos = dataOffset;
        byte[] apduData;
        int limit = dataOffset + dataLength;
        int apduLengthNet = APDU_LENGTH - getHeaderLength();
        while (pos < limit) {
            int blockLength = Math.min(apduLengthNet, limit - pos);
            apduData = new byte[blockLength];
            System.arraycopy(data, pos, apduData, 0, blockLength);

            pos += blockLength;

            // P1 0x80 marks only the last block; the same test sets Le to 1 on that block and 0 on
            // the others.
            byte controlParameter = (pos == limit) ? (byte) 0x80 : (byte) 0x00;

            // The block number is cast to a byte, so it wraps after 255 blocks.
            CommandAPDU apdu = new CommandAPDU(GP_CLA, LOAD_INS, controlParameter, (byte) (blockNumber++), apduData, (byte) (pos < limit ? 0 : 1));
            retVal.add(apdu);
        }
        return retVal;
    }

    public boolean install(GPCapFileInfo info, AppletProperties[] appletPropertiesArray) throws Exception {
        boolean retVal = true;
        for (AppletProperties appletProperties : appletPropertiesArray) {
            // &= does not short-circuit, so both steps run for every applet even after an earlier
            // failure, and the result is true only if all succeeded.
            retVal &= installForInstall(info.toString(), info.packageAID, appletProperties);
            retVal &= installForMakeSelectable(String.valueOf(info), appletProperties);
        }
        return retVal;
    }

    /**
     * Powercycle around possible GP session.
     */
    public void reset() throws CardProxyException {

        // powerDown resets the card and powerUp clears isInSession, so the next selectInstaller
        // opens a new session.
        powerDown();
        powerUp();

    }

    public ResponseAPDU sendAPDU(CommandAPDU capdu) throws CardProxyException {
        try {
            // Any command sent outside installCAPFile invalidates the session flag, forcing a new
            // authentication on the next selectInstaller.
            if (!isInGPAction) {
                isInSession = false;
            }
            out("  CAD:<<< " + capdu);
            ResponseAPDU retVal = cad.sendAPDU(capdu);
            out("  CAD:>>> " + retVal);
            out.flush();
            return retVal;
        } catch (Exception ex) {
            // The original exception is reduced to its text in the message.
            throw new CardProxyException("Unexpected exception:" + ex);
        }
    }

    public Hashtable getProperties() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    /**
     * Milliseconds waited after each powerDown; 0 skips the wait.
     */
    private int resetDelay = 0;

    /**
     * Objects handed to CommandLineAdapter in init; subclasses can return more.
     */
    protected Object[] getConfigurables() {
        return new Object[]{this};
    }

    public void init(String[] args, PrintWriter out, PrintWriter ref) {
        this.out = out;
        this.ref = ref;
        // With null args the adapter is not run and the driver line is not logged.
        if (args == null) {
            return;
        }
        CommandLineAdapter adapter = new CommandLineAdapter(getConfigurables());
        adapter.init(args);
        out("(DRIVER type=" + cad.getClass().getSimpleName() + ")");
    }

    public boolean deleteAppletInstances(AppletProperties[] appletProperties) throws CardProxyException {
        boolean retVal = true;
        for (AppletProperties applet : appletProperties) {
            // Each applet is deleted without related objects; the card is notified only on
            // success, and later applets are still processed after a failure.
            boolean status = deleteObject(applet.getAID(), false);
            if (status && card != null) {
                card.notifyDeletedCapFile(applet.getAID());
            }
            retVal &= status;
        }
        return retVal;
    }

    /**
     * Deletes package.
     *
     * @return true if the deletion succeeded
     */
    public boolean deletePackage(AppletID packageID, String manifest) throws CardProxyException {
        // manifest is not used; the card is notified only when the delete succeeds.
        boolean retVal = deleteObject(packageID, false);
        if (retVal && card != null) {
            card.notifyDeletedCapFile(packageID);
        }
        return retVal;
    }

    public boolean deletePackageAndInstances(AppletID packageID, String manifest) throws CardProxyException {
        // Same as deletePackage but with P2 0x80, so related instances are deleted too.
        boolean retVal = deleteObject(packageID, true);
        if (retVal && card != null) {
            card.notifyDeletedCapFile(packageID);
        }
        return retVal;
    }

    /**
     * Sends every command in order and collects each answer without stopping on a failing status.
     */
    public List<ResponseAPDU> sendApduListToCardManager(CommandAPDU... apdus) throws CardProxyException {
        ArrayList<ResponseAPDU> retVal = new ArrayList<ResponseAPDU>();
        for (CommandAPDU apdu : apdus) {
            retVal.add(sendApduToCardManager(apdu));
        }
        return retVal;
    }

    /**
     * Sends APDU to card manager and returns aggregated result of GET RESPONSE
     * commands.
     */
    public ResponseAPDU sendApduToCardManager(CommandAPDU apdu) throws CardProxyException {
        ResponseAPDU answer = sendAPDU(apdu);
        int sw = answer.sw();
        // Only a 61xx first answer starts chaining; any other status, including 62xx, is returned
        // unchanged.
        if ((sw & 0xFF00) != 0x6100) {
            return answer;
        }
        ArrayList<ResponseAPDU> list = new ArrayList<ResponseAPDU>();
        int length = 0;
        // Each GET RESPONSE asks for the byte count in the low byte of the last status word; 62xx
        // answers met during chaining also continue the loop.
        while ((sw & 0xFF00) == 0x6100 || (sw & 0xFF00) == 0x6200) {
            list.add(answer);
            length += answer.getLe();
            answer = sendAPDU(getGetResponseAPDU(apdu.getCLA(), sw));
            sw = answer.sw();
        }
        list.add(answer);
        length += answer.getLe();
        // Data from all answers is concatenated in order and followed by the last status word; a
        // 6110 first answer and a 16-byte reply with 9000 give 16 data bytes then 90 00.
        byte[] data = new byte[length + 2];
        int offset = 0;
        for (ResponseAPDU current : list) {
            for (int i = 0; i < current.getLe(); i++) {
                data[offset++] = (byte) current.getData(i);
            }
        }
        data[offset++] = (byte) (sw >> 8);
        data[offset++] = (byte) sw;
        return new ResponseAPDU(data);
    }

    private CommandAPDU getGetResponseAPDU(byte original_cla, int sw) {
        // For an original CLA of 0x84 and status 0x6110 this builds 04 C0 00 00 10.
        return new CommandAPDU(new byte[]{(byte) ((GET_RESPONSE_CLA_BYTE & 0xF0) | (original_cla & 0xF)),
                    (byte) 0xC0, (byte) 0, (byte) 0, (byte) sw});
    }
    /**
     * Selected by name in selectInstaller before the session is opened.
     */
    private byte[] installerAid = Utils.parse("A000000003000000");

    /**
     * Fields from index i: hex AID, then an optional parameter field (an "app:" prefix means
     * application parameters, any other non-empty text means raw GP parameters, empty means none),
     * then optional hex privileges; "A0...,app:0102,80" gives parameters 01 02 and privileges
     * 0x80.
     */
    private AppletProperties parse(String[] array,int i) {
        AppletProperties retVal = new AppletProperties("unknown.package",null,"unknown.class");
        retVal.setAID(new AppletID(Utils.parse(array[i++])));
        if (i >= array.length) return retVal;
        if (array[i].startsWith("app:")) {
            retVal.setParms(Utils.parse(array[i].substring(4)));
        }else if (!array[i].isEmpty()) {
            retVal.setGPParameters(Utils.parse(array[i]));
        }
        i++;
        if (array.length > i && array[i].length() > 0) {
            retVal.setPriviledges(Integer.parseInt(array[i++],16));
        }
        return retVal;
    }

    /**
     * params[0] is the CAP file; every further entry is one comma-separated applet description
     * read by parse; "." is passed as the unused cat file name.
     */
    public boolean install(String [] params) throws Exception {
        String capFile = params[0];
        AppletProperties[] applets = new AppletProperties[params.length - 1];
        for (int i = 0; i < applets.length; i++) {
            applets[i] = parse(params[i+1].split(","),0);
        }
        boolean retVal = installCAPFile(applets, capFile, ".");
        StringBuilder line = new StringBuilder("install(capFile=").append(capFile);
        for (AppletProperties applet : applets) {
            line.append(" ").append(applet.getAID());
        }
        line.append(")");
        out(line + (retVal ? " is SUCCESSFUL" : " is FAILED"));
        return retVal;
    }
    
    public void installApplet(String [] params) throws Exception {
        if (params.length < 2) {
            throw new IllegalArgumentException("Applet AID should be defined");
        }
        String val = params[0];
        // A hex string is taken as the package AID directly; anything else is read as a CAP file
        // to obtain its package AID.
        AppletID parent = Utils.isHexString(val) ? new AppletID(Utils.parse(val)) : 
            GPCapFileInfo.createData(out, val).packageAID;
        // Applet fields start at params[1], which is why fewer than two entries are rejected.
        AppletProperties applet = parse(params, 1);
        selectInstaller();
        boolean status = installForInstall(val, parent, applet);
        out("INSTALL(for INSTALL) " + ( status ? "PASSED": "FAILED"));
        // Make-selectable is attempted only after install-for-install passes.
        if (status) {
            status = installForMakeSelectable(val, applet);
            out("INSTALL(for MAKE SELECTABLE) " + ( status ? "PASSED": "FAILED"));
        }
    }

    /**
     * Command-line entry: params[0] is the hex package AID; related instances are kept.
     */
    public void delete_Package(String[] params) throws IOException, CardProxyException {
        AppletID aid = new AppletID(Utils.parse(params[0]));
        boolean status = deletePackage(aid, "no-name");
        out("deletePackage(" + aid + ") returns " + status);
    }

    /**
     * Command-line entry: params[0] is the hex applet AID, wrapped in placeholder properties for
     * deleteAppletInstances.
     */
    public void delete_Applet(String[] params) throws IOException, CardProxyException
    {
        AppletID aid = new AppletID(Utils.parse(params[0]));
        boolean status = deleteAppletInstances(new AppletProperties[] {
            new AppletProperties("no-name", aid, "no-name")
        });
        out("deleteApplet(" + aid + ") returns " + status);
    }

    /**
     * Command-line entry: params[0] is the hex package AID; related instances are deleted too.
     */
    public void delete(String[] params) throws IOException, CardProxyException
    {
        AppletID aid = new AppletID(Utils.parse(params[0]));
        boolean status = deletePackageAndInstances(aid, "no-name");
        out("deletePackageAndInstances(" + aid + ") returns " + status);
    }

    public ResponseAPDU select(String aid) throws CardProxyException
    {
        // Select by name with Le 127; it goes through sendAPDU, so there is no GET RESPONSE
        // chaining and the session flag is cleared.
        byte [] bytes = Utils.parse(aid);
        return sendAPDU(new CommandAPDU((byte)0, (byte) 0xA4, 
                        (byte)0x04, (byte)0, bytes, 127));
    }
    
    public void setDriver(String name) throws Exception
    {
        CardReader cad;
        // "java" in any case selects the built-in reader; any other name is a class in this
        // package that must extend CardReader and have a public no-argument constructor.
        if (name.equalsIgnoreCase("java")) {
            cad = new CardReader();
        } else {
            name = "com.sun.tck.bvtool.etsi.gp." + name;
            cad = (CardReader) Class.forName(name).newInstance();
        }
        
        setCad(cad);        
    }
    
    public static void main(String [] params) throws Exception
    {
        if (params.length  < 2) {
            System.out.println("Usage: <installer AID> <command> [<cap file>] [config file]");
            return;
        } 
        PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out));
        try {
            GPCardService service = new GPCardService();
            // The reader class is loaded by name through setDriver.
            service.setDriver("JPCSC");
            // params[0] is passed as the only argument to init, where CommandLineAdapter handles
            // it.
            service.init(new String [] { params[0] }, out, out);
            service.startTest(".", 10);

            // params[1] is the method name and all later entries become its String[] argument.
            String [] methArgs = new String[params.length-2];
            System.arraycopy(params, 2, methArgs, 0, methArgs.length);
            String command = params[1];
            invoke(service, command, methArgs);
            
        } finally {
            out.flush();
        }
    }
    
    /**
     * Looks for a public method taking String[], falling back to one with no parameters; "delete
     * A0..." calls delete(String[]) and "reset" calls reset(). A command's own Exception is
     * rethrown unwrapped, while Errors stay inside the InvocationTargetException.
     */
    public static Object invoke(Object instance, String methodName, String [] args) throws Exception
    {
        try {
            Method meth = instance.getClass().getMethod(methodName, new Class[]{args.getClass()});
            return meth.invoke(instance, new Object [] { args });            
        } catch(InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw e;
        } catch(NoSuchMethodException e2) {
            // fall back to a method without parameters
            Method meth = instance.getClass().getMethod(methodName);
            return meth.invoke(instance);            
        } catch (Exception e3) {
            throw e3;
        }
        
    }
    
    /**
     * Flushes after every line so log output keeps pace with the card traffic.
     */
    public void out(String line)
    {
        if (out == null) {
            System.out.println(line);
        } else {
            out.println(line);
            out.flush();
        }
    }
}
