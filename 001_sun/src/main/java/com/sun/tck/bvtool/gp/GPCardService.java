/*
 * Loads and installs Java Card CAP files on a smart card through a PC/SC-style reader, using
 * GlobalPlatform card manager commands (INSTALL, LOAD, DELETE) inside a session opened on the
 * installer. The usual order is init to set the log writers and options, then startTest to connect
 * the reader and reset the card, then installCAPFile or the delete methods. installCAPFile selects
 * the installer, reads the CAP file, sends INSTALL[for load], the LOAD blocks, and INSTALL[for
 * install] for each applet. Every command passes through sendAPDU, which drops the session flag
 * unless isInGPAction is set, and through sendApduToCardManager, which chains GET RESPONSE on 61xx
 * status words. When a Card object is attached, it is told about each registered or deleted
 * package.
 */
package com.sun.tck.bvtool.gp;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.CommunicationService;
import com.sun.javacard.cjck.userinterface.FatalException;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.tck.bvtool.etsi.StatusCodes;
import com.sun.tck.bvtool.security.KeyDescr;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;
import com.sun.tck.bvtool.terminal.TerminalsPool;
import com.sun.tck.bvtool.tlv.EncodingException;
import com.sun.tck.bvtool.tlv.TLV;
import com.sun.tck.bvtool.tlv.TLVEncoder;
import com.sun.tck.bvtool.tlv.TLVPrototypeFactory;
import com.sun.tck.me.utils.CommandLineAdapter;
import com.sun.tck.me.utils.Utils;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;

/**
 * Serves as its own CommunicationService. The shared state is the reader wrapper cad, the two
 * session flags, the installer AID and the log writer out.
 */
public class GPCardService implements CJCKCardService {

    /**
     * Set by selectInstaller after EXTERNAL AUTHENTICATE succeeds. Cleared by powerUp, and by
     * sendAPDU whenever isInGPAction is false, so outside installCAPFile each selectInstaller call
     * authenticates again.
     */
    boolean isInSession;
    boolean isInGPAction; // Set by installCAPFile to keep the secure session across APDUs.
    /**
     * Only the high nibble is used. getGetResponseAPDU combines it with the low nibble of the
     * original command's CLA.
     */
    private byte GET_RESPONSE_CLA_BYTE = (byte) 0x00;
    private StatefulCardTerminal terminal;
    /**
     * When true, INSTALL[for install] is sent with P1 0x0C. When false, install() sends a separate
     * INSTALL[for make selectable] after each applet.
     */
    protected boolean includeMakeSelectable = true;

    public void setIncludeMakeSelectable(boolean includeMakeSelectable) {
        this.includeMakeSelectable = includeMakeSelectable;
    }

    /**
     * The index is ignored, and the same instance is returned for every index.
     */
    @Override
    public CommunicationService getCommunicationService(int index) throws CardProxyException {
        return this;
    }

    /**
     * Replaces cad with a reader bound to this terminal and caches the terminal's inserted card,
     * which later receives the package notifications.
     */
    public void setCardTerminal(StatefulCardTerminal terminal) {
        this.terminal = terminal;
        cad = new CardReader(terminal);
        card = terminal.getInsertedCard();
    }

    protected StatefulCardTerminal getCardTerminal() {
        return terminal;
    }

    /**
     * Thin wrapper over javax.smartcardio. The terminal may be null until init picks the first
     * available terminal from the pool.
     */
    public static class CardReader {

        private StatefulCardTerminal terminal;
        private javax.smartcardio.Card card;

        public CardReader(StatefulCardTerminal terminal) {
            this.terminal = terminal;
        }

        public CardReader() {
        }

        /**
         * Waits up to 600000 ms (ten minutes) for a card, connects to it and logs the ATR and
         * historical bytes as hex. A wait failure becomes a CAD-scope FatalException.
         */
        public void init(PrintWriter out) throws FatalException {
            if (terminal == null) {
                terminal = (StatefulCardTerminal) TerminalsPool.getAvailableTerminals().get(0);
            }
            try {
                terminal.waitForCardPresent(600000);
            } catch (CardException ex) {
                throw new FatalException(FatalException.Scope.CAD, I18n.getString("card.exception.waitforpresent", ex));
            }

            card = terminal.connectToCard("*");
            out.println("ATR: bytes: 0x" + Utils.canonize(card.getATR().getBytes()) + " historical bytes: 0x" + Utils.canonize(card.getATR().getHistoricalBytes()));
            out.flush();
        }

        /**
         * Converts the command to smartcardio form through its raw bytes and sends it on the basic
         * channel. A CardNotPresentException maps to Card scope. Any other CardException is
         * checked against card presence: an absent card gives Card scope, while a present card or
         * a failed presence check gives CAD scope.
         */
        public ResponseAPDU sendAPDU(CommandAPDU capdu) throws FatalException {
            javax.smartcardio.CommandAPDU scApdu = new javax.smartcardio.CommandAPDU(capdu.getBytes());
            try {
                javax.smartcardio.ResponseAPDU scAnswer = card.getBasicChannel().transmit(scApdu);
                return new ResponseAPDU(scAnswer.getBytes());
            } catch (CardNotPresentException ex) {
                throw new FatalException(FatalException.Scope.Card, I18n.getString("cardnopresent.exception.transmit", ex));
            } catch (CardException ex) {
                // Check if card is really not present anymore
                try {
                    if (!terminal.isCardPresent()) {
                        throw new FatalException(FatalException.Scope.Card, I18n.getString("card.exception.transmit", ex));
                    }
                } catch (CardException ex2) {
                }
                // Card is still present: report a reader failure
                throw new FatalException(FatalException.Scope.CAD, I18n.getString("card.exception.transmit", ex));
            }
        }

        /**
         * Reconnects and replaces the card handle, so later transmits go to the new connection.
         */
        public void powerUp() throws FatalException {
            card = terminal.connectToCard("*");
        }

        public void powerDown() throws FatalException {

            try {
                // Passing true to disconnect asks smartcardio to reset the card, so the next
                // powerUp starts from a fresh card state.
                card.disconnect(true);
            } catch (CardException ex) {
                throw new FatalException(FatalException.Scope.Card, I18n.getString("card.exception.disconnect", ex));
            }
        }

        /**
         * Does nothing, so stopTest leaves the terminal open until stop() is called.
         */
        public void release() throws Exception {
        }

        public void stop() throws Exception {
            if (terminal != null) {
                terminal.close();
            }
        }
    }
    /**
     * Starts with no terminal. setCardTerminal or setDriver replace it before use.
     */
    private CardReader cad = new CardReader();
    /**
     * Its checksum produces the host cryptogram in createExternalAuthenticate, which startSession
     * uses.
     */
    private KeyDescr key;
    protected TLVPrototypeFactory parser;
    /**
     * Optional. When it is null, no register or delete notifications are sent.
     */
    protected Card card;

    public void setCad(CardReader cad) {
        this.cad = cad;
    }

    public TLVPrototypeFactory getFactory() {
        return parser;
    }

    /**
     * Both parameters are ignored. The field out must already be set by init, because cad.init
     * writes the ATR to it.
     */
    @Override
    public void startTest(String workingDir, int numberOfExecutions) throws CardProxyException {
    	// Initialize card reader interface (opens a new session).
        cad.init(out);
    	// Do initial reset of the card.
        resetCard();
    }

    /**
     * powerUp clears isInSession first. The three fixed command APDUs then go straight through
     * sendAPDU, and their status words are not checked.
     */
    public void resetCard() throws CardProxyException {
        powerUp();
        sendAPDU(new CommandAPDU(Utils.parse("D08111222000112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"))); // RESET
        sendAPDU(new CommandAPDU(Utils.parse("D080010000"))); //FLOW CONTROL

        sendAPDU(new CommandAPDU(Utils.parse("D08000003A11FF050001000005404142434445464748494A4B4C4D4E4F404142434445464748494A4B4C4D4E4F404142434445464748494A4B4C4D4E4F0215")));
    }

    /**
     * Parses a hex string, with spaces allowed, into a command and sends it through the checked
     * path below.
     */
    private ResponseAPDU send(String apdu) throws CardProxyException {
        return send(new CommandAPDU(Utils.parse(apdu)));
    }

    /**
     * Goes through sendApduToCardManager, so a 61xx status is resolved before the check. Warnings
     * count as success. A failure such as 0x6A88 throws "Unknown SW:0x6a88".
     */
    private ResponseAPDU send(CommandAPDU apdu) throws CardProxyException {
        ResponseAPDU answer = sendApduToCardManager(apdu);
        if (!isOk(answer)) {
            throw new CardProxyException("Unknown SW:0x" + Integer.toHexString(answer.sw() & 0xFFFF));
        }
        return answer;
    }

    /**
     * Release failures are printed to the log and not propagated.
     */
    @Override
    public void stopTest() throws CardProxyException {
        try {
            cad.release();
        } catch (Exception e) {
            e.printStackTrace(out);
        }
    }

    /**
     * Clears the session flag so that the next selectInstaller authenticates again on the new
     * connection.
     */
    @Override
    public void powerUp() throws CardProxyException {
        isInSession = false;
        out("GP.powerUp()");
        cad.powerUp();
    }

    /**
     * After a successful disconnect, it blocks for resetDelay milliseconds. resetDelay starts at
     * 0, in which case there is no wait.
     */
    @Override
    public void powerDown() throws CardProxyException {
        out("GP.powerDown()");
        try {
            cad.powerDown();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CardProxyException(I18n.getString("power.down.exception", ex));
        }
        if (resetDelay > 0) {
            // wait() requires holding this object's monitor. An interrupt simply ends the delay
            // early.
            synchronized (this) {
                try {
                    wait(resetDelay);
                } catch (Exception e) {
                }
            }
        }

    }

    @Override
    public String convertPackage(String packageName,
            AppletID packageAid, int majorVersion, int minorVersion,
            String classRootDir, String exportRootDir,
            boolean isExportMap, String outputRootDir, AppletProperties[] apa)
            throws CardProxyException {
        // Conversion is not offered by this service, so any call fails at once.
        throw new UnsupportedOperationException(I18n.getString("not.supported.yet"));
    }

    @Override
    public boolean loadClassFileApplets(String[] packageNames,
            AppletProperties[] appletProperties, String classRootDir,
            String outputRootDir) throws CardProxyException {
        // Loading from class files is not offered here. Callers must use installCAPFile.
        throw new UnsupportedOperationException(I18n.getString("not.supported.yet"));
    }

    @Override
    public boolean loadCapFileApplets(String[] capfiles,
            AppletProperties[] appletProperties, String outputRootDir)
            throws CardProxyException {
        // Loading through this entry point is not offered. CAP files are installed with
        // installCAPFile.
        throw new UnsupportedOperationException(I18n.getString("not.supported.yet"));
    }
    // GlobalPlatform constants

    private static final byte GP_CLA = (byte) 0x80;
    private static final byte JC_CM_CLA = (byte) 0x00;
    private static final byte DELETE_INS = (byte) 0xE4;
    private static final byte INSTALL_INS = (byte) 0xE6;
    private static final byte LOAD_INS = (byte) 0xE8;
    private static final byte SELECT_INS = (byte) 0xA4;
    private static final byte SELECT_BY_DF_NAME = (byte) 0x04;
    private static final byte AID_TAG = (byte) 0x4F;
    /**
     * Application specific parameters tag value
     */
    public static final byte APPLICATION_SPECIFIC_PARAMETERS_TAG = (byte) 0xC9;
    /** Tag for specific parameters */
    public static final byte SYSTEM_SPECIFIC_PARAMETERS_TAG = (byte) 0xEF;

    public static final byte VOLATILE_DATA_SPACE_LIMIT_TAG = (byte) 0xC7;
    public static final byte NON_VOLATILE_DATA_SPACE_LIMIT_TAG = (byte) 0xC8;

    // priviledges
    public static final byte SECURITY_DOMAIN_PRIVILEDGE = (byte) 0x80;
    public static final byte DAP_VERIFICATION_PRIVILEDGE = (byte) 0xC0;
    public static final byte DELEGATED_MANAGEMENT_PRIVILEDGE = (byte) 0xA0;
    public static final byte CARD_LOCK_PRIVILEDGE = (byte) 0x10;
    public static final byte CARD_TERMINATE_PRIVILEDGE = (byte) 0x08;
    public static final byte DEFAULT_SELECTED_PRIVILEDGE = (byte) 0x04;
    public static final byte CVM_MANAGEMENT_PRIVILEDGE = (byte) 0x02;
    public static final byte MANDATED_DAP_VERIFICATION_PRIVILEDGE = (byte) 0xC1;

    private static final int HEADER_LENGTH = 37;
    /**
     * The largest data field of one LOAD APDU before getHeaderLength() is subtracted.
     */
    private static final int APDU_LENGTH = 254;

    /**
     * Selects the installer and opens an authenticated session, unless one is already open.
     *
     * @throws CardProxyException
     */
    public void selectInstaller() throws CardProxyException {
        out("GP.selectInstaller");
        // Does nothing while a session is open. Inside installCAPFile the flag survives, so the
        // session is set up once per CAP file.
        if (!isInSession) {
            // SELECT by DF name of installerAid with Le 0. The response must be OK or a warning.
            CommandAPDU apdu = new CommandAPDU(JC_CM_CLA, SELECT_INS, SELECT_BY_DF_NAME, (byte) (0), installerAid, (byte) 0);
            ResponseAPDU answer = sendAPDU(apdu);

            if (!isOk(answer)) {
                throw new CardProxyException(I18n.getString("can.not.select.installer"));
            }
        // Begin session
            out("START SESSION");
            // INITIALIZE UPDATE with a fixed 8-byte host challenge. The card's response data goes
            // to the authenticator below.
            answer = send("80 50 00 00 08 11 22 33 44 55 66 77 88 00");

            ExternalAuthenticator auth = new ExternalAuthenticator("4041424344454647 48494A4B4C4D4E4F", "4041424344454647 48494A4B4C4D4E4F");
            CommandAPDU extAuth;

            try {
                // This host challenge must equal the 8 bytes sent in the INITIALIZE UPDATE above,
                // or the card rejects the cryptogram.
                extAuth = auth.createAnswer(Utils.parse("1122334455667788"), answer.getResponseData());
            } catch (Exception e) {
                e.printStackTrace(out);
                throw new CardProxyException(I18n.getString("can.not.create.external.authenticate", e));
            }

            send(extAuth);
            // Reached only when EXTERNAL AUTHENTICATE succeeds, because send throws on any other
            // status.
            isInSession = true;
        }
    }

    /**
     * Sends INITIALIZE UPDATE followed by EXTERNAL AUTHENTICATE.
     *
     * @throws CardProxyException
     */
    public void startSession() throws CardProxyException {
        // Builds a 24-byte MAC input: bytes 12 to 19 of the raw INITIALIZE UPDATE response, then
        // the first 8 host challenge bytes, then 0x80 at index 16, with the rest left zero. The
        // parsed challenge has 9 bytes, and its trailing 00 is not copied.
        byte[] hostChallenge;
        byte[] data;
        byte[] challenge;

        hostChallenge = Utils.parse("11 22 33 44 55 66 77 88 00");
        ResponseAPDU answer = send("80 50 00 00 08 11 22 33 44 55 66 77 88 00");
        data = answer.getBytes();
        challenge = new byte[24];

        System.arraycopy(data, 12, challenge, 0, 8); // Get data from the card response
        System.arraycopy(hostChallenge, 0, challenge, 8, 8); // Get host data from sent challenge
        challenge[16] = (byte) 0x80;

        // EXTERNAL AUTHENTICATE with CLA 0x84. The data carries the host cryptogram.
        send(new CommandAPDU((byte) 0x84, (byte) 0x82, (byte) 0x00, (byte) 0x00,
                createExternalAuthenticate(challenge), (byte) 0));
    }

    /**
     * Feeds the whole input to key.checksum and keeps the first 8 bytes of the result. The
     * returned 16-byte array has zeros in bytes 8 to 15. A GeneralSecurityException becomes a
     * CardProxyException.
     */
    private byte[] createExternalAuthenticate(byte[] request) throws CardProxyException {
        byte[] hostCryptogram;
        byte[] retVal;

        retVal = new byte[16];
        try {
            key.checksum.update(request, 0, request.length);
            hostCryptogram = key.checksum.calculateCheckSum();
            System.arraycopy(hostCryptogram, 0, retVal, 0, 8);
        } catch (GeneralSecurityException e) {
            throw new CardProxyException(I18n.getString("can.not.create.response", e));
        }
        return retVal;
    }

    /**
     * Install applet from CAP file.
     *
     * @param applets - applets to be installed.
     * @param capFile - CAP file to be used.
     */
    @Override
    public boolean installCAPFile(AppletProperties[] applets, String capFile, String outputDir) throws CardProxyException {
        // Set before selectInstaller so that the session survives every APDU sent during this
        // install. The finally block clears it even when installation fails.
        isInGPAction = true;
        try {
            selectInstaller();
            
            // Read CAP file information.
            GPCapFileInfo info = GPCapFileInfo.createData(out, capFile);
            
            // Set packageAID, if it was empty.
            for (AppletProperties apl : applets) {
                // Changes the caller's AppletProperties: applets without a package AID take the
                // CAP file's AID.
                if (apl.getPackageAID() == null) {
                    apl.setPackageAID(info.packageAID);
                }
            }
            
            // Notify the card about the registered CAP file.
            if (card != null) {
                card.notifyRegisteredCapFile(info.packageAID, applets);
            }
            
            // Short-circuits, so no applet is installed when the load step fails.
            return load(info) && install(info, applets);

        } catch (Exception e) {
            // CardProxyException passes through unchanged. Other failures, such as CAP parsing or
            // encoding errors, are logged and wrapped.
            if (e instanceof CardProxyException) {
                throw (CardProxyException) e;
            } else {
                e.printStackTrace(out);
                throw new CardProxyException(I18n.getString("io.exception.cap.installation", e));
            }
        } finally {
            isInGPAction = false;
        }
    }

    /**
     * Load file
     *
     * @param info
     * @return true if load + installForLoad were successful
     */
    public boolean load(GPCapFileInfo info) throws CardProxyException, EncodingException {
        // Stops before any LOAD block when INSTALL[for load] fails.
        out("GP.load " + info);
        if (!installForLoad(info)) {
            out("!! install for load fails.");
            return false;
        }

        List<CommandAPDU> list = dataToLoadApdus(info.data);
        out("list.length=" + list.size());
        // Every block is sent before any status is checked, so the remaining blocks still go out
        // after a failing block. The result is then false at the first non-OK answer. An empty CAP
        // payload sends no blocks and returns true.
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
     * Sends Install For LOAD apdu
     * @param info
     */
    public boolean installForLoad(GPCapFileInfo info) throws CardProxyException {
        out("GP.installForLoad " + info);
        // The data is the package AID as a length-prefixed field, then four zero length bytes. For
        // an 8-byte AID that gives 13 bytes: 08, the AID, 00 00 00 00.
        AppletID aid = info.packageAID;
        byte[] aidBytes = aid.getBytes();
        byte[] data = new byte[aidBytes.length + 5];
        int offset = 0;
        offset = encodeArrayAsLV(data, offset, aidBytes); // set AID
        // remaining fields are empty (LV)
        data[offset++] = 0;
        data[offset++] = 0;
        data[offset++] = 0;
        data[offset++] = 0;

        // P1 0x02 selects INSTALL[for load]. Le is 1.
        CommandAPDU apdu = new CommandAPDU(GP_CLA, INSTALL_INS, (byte) 0x02, (byte) 0, data, (byte) 1);
        ResponseAPDU answer = sendApduToCardManager(apdu);
        out("STATUS: " + GPConstants.getInstall().findName(answer.sw()));
        return isOk(answer);
    }
    /**
     * One shared empty array, returned for absent application parameters.
     */
    private static final byte[] EMPTY = new byte[0];

    private static byte[] nullToEmpty(byte[] data) {
        return (data == null) ? EMPTY : data;
    }

    /**
     * Sends Install[for install] apdu
     * @param applet
     */
    public boolean installForInstall(String name, AppletID packageID, AppletProperties applet, boolean includeMakeSelectable) throws EncodingException, CardProxyException {
        out("GP.installForInstall " + name + applet + " includeMakeSelectable="+ includeMakeSelectable);
        // This local TLVEncoder hides the out field. The out(...) calls still go to the logging
        // method.
        TLVEncoder out = new TLVEncoder(1024);
        byte[] packAidBytes = packageID.getBytes();
        byte[] appletAidBytes = applet.getAID().getBytes();

        // Field order: package AID, then the applet AID twice (as module AID and as instance AID),
        // a 1-byte privileges field, the install parameters inside a length wrapper, and an empty
        // token.
        encodeArrayAsLV(out, packAidBytes);
        encodeArrayAsLV(out, appletAidBytes);
        encodeArrayAsLV(out, appletAidBytes);
        out.out().write(1); // priviledges size
        out.out().write(applet.getPriviledges());  // priviledges value
        out.startLV("Install parameters field");
        encodeInstallParameters(out, applet);
        out.end("Install parameters field");
        out.out().write(0); // token field len. body ignored

        // Gives 0x0C (install and make selectable) or 0x04 (install only). In the second case,
        // install() sends the make-selectable step separately.
        byte p1 =  (byte) (includeMakeSelectable ? 0xC : 04); 
        CommandAPDU apdu = new CommandAPDU(GP_CLA, INSTALL_INS, p1, (byte) 0, out.toByteArray(), (byte) 1);
        ResponseAPDU answer = sendApduToCardManager(apdu);
        out("STATUS: " + GPConstants.getInstall().findName(answer.sw()));
        return isOk(answer);
    }

    protected void encodeInstallParameters(TLVEncoder out, AppletProperties applet) throws EncodingException {
        // Null application parameters become empty, so the C9 entry is still written, with no
        // value bytes.
        byte[] applicationParams = nullToEmpty(applet.getParms());

        byte[] gpParams = applet.getGPParameters();

        // Raw GP parameters replace all other content: the C9, C7 and C8 entries are then not
        // written.
        if (gpParams != null) {
            out.out().write(gpParams);
        } else {
            out.startTag(APPLICATION_SPECIFIC_PARAMETERS_TAG);
            out.out().write(applicationParams);
            out.end();

            // Zero values are omitted
            encodeNonZeroShortAsTLV(out, VOLATILE_DATA_SPACE_LIMIT_TAG, applet.getVolatileSpace());
            encodeNonZeroShortAsTLV(out, NON_VOLATILE_DATA_SPACE_LIMIT_TAG, applet.getNonVolatileSpace());
        }
    }

    /**
     * Writes the value as two bytes under the tag. For example, 0x0400 with tag C7 gives C7, its
     * length, then 04 00. A zero value writes nothing.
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
     * Sends INSTALL[for make selectable]
     * @param applet
     */
    public boolean installForMakeSelectable(String name, AppletProperties applet) throws CardProxyException {
        out("GP.installForMakeSelectable " + name + " " + applet);


        byte[] aidBytes = applet.getAID().getBytes();
        // Layout: 00 (no load file AID), 00 (no module AID), the applet AID with its length, 01 00
        // (1-byte privileges equal to 0), 00 (no install parameters) and 00 (no token). A 9-byte
        // AID gives 16 bytes.
        byte[] data = new byte[7 + aidBytes.length];
        int pos = 0;
        data[pos++] = 0; // package aid is absent
        data[pos++] = 0;
        pos = encodeArrayAsLV(data, pos, aidBytes);
        data[pos++] = 1;
        data[pos++] = 0; 
        data[pos++] = 0;
        data[pos++] = 0;
        // P1 0x08 selects INSTALL[for make selectable].
        CommandAPDU apdu = new CommandAPDU(GP_CLA, INSTALL_INS, (byte) 0x8, (byte) 0, data, (byte) 1);
        ResponseAPDU answer = sendApduToCardManager(apdu);
        out("STATUS: " + GPConstants.getInstall().findName(answer.sw()));
        return isOk(answer);
    }

    /**
     * Sends DELETE apdu
     *
     * @param aid
     * @param deleteRelated set to true to delete dependent applications. Set to
     * false to delete applet (either package or instance)
     */
    public boolean deleteObject(AppletID aid, boolean deleteRelated) throws CardProxyException {
        out("GP.deleteObject " + aid + " deleteRelated=" + deleteRelated);
        // Makes sure an authenticated session exists. Outside installCAPFile, this means a fresh
        // authentication on each call.
        selectInstaller();
        byte p2 = (byte) (deleteRelated ? 0x80 : 0x00); // 0x80: delete the object together with related objects
        byte[] aidBytes = aid.getBytes();
        // Tag 4F, the length, then the AID bytes. The size is exact, so the returned offset is not
        // needed.
        byte[] data = new byte[aidBytes.length + 2];

        data[0] = AID_TAG;
        encodeArrayAsLV(data, 1, aidBytes);
        CommandAPDU apdu = new CommandAPDU(GP_CLA, DELETE_INS, (byte) 0, p2, data, (byte) 0);
        ResponseAPDU answer = sendApduToCardManager(apdu);
        out("STATUS: " + GPConstants.getDelete().findName(answer.sw()));
        return isOk(answer);
    }

    /**
     * Writes data as length-value into out starting at offset.
     *
     * @return the offset after the written bytes
     */
    private int encodeArrayAsLV(byte[] out, int offset, byte[] data) {
        out[offset++] = (byte) data.length;
        System.arraycopy(data, 0, out, offset, data.length);
        return offset + data.length;
    }

    /**
     * Same layout as the array variant, written into the encoder's stream.
     */
    private void  encodeArrayAsLV(TLVEncoder out, byte[] data) {
            out.out().write(data.length);
            out.out().write(data);
    }

    /**
     * Accepts both success and warning status words, as decided by StatusCodes.
     */
    public static boolean isOk(ResponseAPDU answer) {
        return StatusCodes.isOkOrWarning(answer.sw());
    }

    /**
     * The number of bytes held back from each LOAD block. At 0, each block carries up to 254 data
     * bytes. Subclasses can override it to make blocks smaller.
     */
    public int getHeaderLength() {
        return 0;
    }

    private ArrayList<CommandAPDU> dataToLoadApdus(TLV tlv) throws EncodingException {
        // Serializes the CAP load data before splitting it into blocks.
        byte[] data = tlv.toByteArray();
        return dataToLoadApdus(data, 0, data.length);
    }

    /**
     * Splits the data into LOAD APDUs. P2 counts blocks from 0, and the count wraps after 256
     * blocks because of the byte cast. For 600 bytes, the blocks are 254, 254 and 92 bytes with P2
     * 0, 1 and 2. Only the last block has P1 0x80 and Le 1; the others have Le 0. A length of 0
     * gives an empty list.
     */
    public ArrayList<CommandAPDU> dataToLoadApdus(byte[] data, int offset, int length) {
        ArrayList<CommandAPDU> retVal = new ArrayList<CommandAPDU>();
        int blockNumber = 0;
        int limit = offset + length;

        int APDU_LENGTH_NET = APDU_LENGTH - getHeaderLength();
        for (int i = offset; i < limit;) {
            int blockLength = Math.min(APDU_LENGTH_NET, limit - i);
            byte[] apduData = new byte[blockLength];
            System.arraycopy(data, i, apduData, 0, blockLength);
            i += blockLength;
            // Last block is marked in P1
            byte controlParameter = (i == limit) ? (byte) 0x80 : (byte) 0x00;
            retVal.add(new CommandAPDU(GP_CLA, LOAD_INS, controlParameter, (byte) blockNumber++, apduData, (byte) ((i < limit) ? 0 : 1)));
        }
        return retVal;
    }

    /**
     *
     * @param info
     * @param appletPropertiesArray
     * @throws CardProxyException
     */
    public boolean install(GPCapFileInfo info,
            AppletProperties[] appletPropertiesArray) throws EncodingException, CardProxyException {
        boolean retVal = true;

        for (AppletProperties appletProperties : appletPropertiesArray) {
            // The call comes before && retVal, so every applet is still attempted after an earlier
            // failure.
            retVal = installForInstall(info.toString() , info.packageAID, appletProperties,includeMakeSelectable) && retVal;
            if (!includeMakeSelectable) {
                retVal = installForMakeSelectable(String.valueOf(info),appletProperties) && retVal;
            }
        }
        return retVal;
    }

    @Override
    public void reset() throws CardProxyException {
        powerDown();
        powerUp();
    }

    @Override
    public ResponseAPDU sendAPDU(CommandAPDU capdu) throws CardProxyException {
        // Keeps the session flag only during a GP action. Any APDU sent outside one, including
        // test traffic, marks the session as lost.
        if (!isInGPAction) {
            isInSession = false;
        }
        out("  CAD:<<< " + capdu);
        ResponseAPDU retVal = cad.sendAPDU(capdu);
        out("  CAD:>>> " + retVal);
        out.flush();
        return retVal;
    }

    public Hashtable getProperties() {
        throw new UnsupportedOperationException(I18n.getString("not.supported.yet"));
    }
    /**
     * Log destination. While it is null, out(String) prints to System.out.
     */
    public PrintWriter out;
    protected PrintWriter ref;
    /**
     * Pause in milliseconds after each powerDown.
     */
    private int resetDelay = 0;

    /**
     * The objects whose options CommandLineAdapter fills from the arguments. Subclasses can add
     * more.
     */
    protected Object[] getConfigurables() {
        return new Object[]{this};
    }

    /**
     * Stores the writers first, so logging works even when args is null and configuration is
     * skipped. IllegalArgumentException passes through, and any other failure is wrapped in one.
     */
    public void init(String[] args, PrintWriter out, PrintWriter ref) {
        this.out = out;
        this.ref = ref;
        if (args == null) {
            return;
        }
        try {
            Object[] configurables = getConfigurables();
            CommandLineAdapter adapter = new CommandLineAdapter(configurables);
            adapter.init(args);
            validate(configurables);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Unexpected", e);
        }
        out("(DRIVER type=" + cad.getClass().getSimpleName() + ")");

    }

    /**
     * Hook called after the options are set. It accepts anything here.
     */
    public void validate(Object[] configurables) throws Exception {
    }

    /**
     *
     * @param applets
     */
    public boolean deleteAppletInstances(AppletProperties[] applets) throws CardProxyException {
        // Deletes each applet instance without related objects. A success notifies the card with
        // the applet AID, and later applets are still attempted after a failure.
        boolean retVal = true;
        for (AppletProperties applet : applets) {
            boolean status = deleteObject(applet.getAID(), false);
            if (status && (card != null)) {
                card.notifyDeletedCapFile(applet.getAID());
            }
            retVal = status && retVal;
        }
        return retVal;
    }

    @Override
    public boolean deletePackage(AppletID packageID, String packageName)
            throws CardProxyException {
        // Deletes only the package object. packageName is not used.
        boolean retVal = deleteObject(packageID, false);
        if (retVal && (card != null)) {
            card.notifyDeletedCapFile(packageID);
        }
        return retVal;
    }

    @Override
    public boolean deletePackageAndInstances(AppletID packageID, String packageName)
            throws CardProxyException {
        // P2 0x80 asks the card to delete the package together with its related objects, such as
        // applet instances.
        boolean retVal = deleteObject(packageID, true);
        if (retVal && (card != null)) {
            card.notifyDeletedCapFile(packageID);
        }
        return retVal;
    }

    /**
     * Sends every command in order, without stopping on errors. Callers check each answer.
     */
    public List<ResponseAPDU> sendApduListToCardManager(CommandAPDU... apdus) throws CardProxyException {
        ArrayList<ResponseAPDU> retVal = new ArrayList<ResponseAPDU>();
        for (CommandAPDU apdu : apdus) {
            retVal.add(sendApduToCardManager(apdu));
        }
        return retVal;
    }

    /**
     * Returns the answer unchanged unless SW1 is 0x61. Otherwise it keeps sending GET RESPONSE
     * while SW1 is 0x61 or 0x62, joins the data of all answers (getLe() bytes from each) and
     * appends the last status word. For example, 61 10 followed by 16 bytes plus 90 00 gives 18
     * bytes.
     */
    public ResponseAPDU sendApduToCardManager(CommandAPDU apdu) throws CardProxyException {
        ResponseAPDU answer = sendAPDU(apdu);
        int sw = answer.sw();
        if ((sw & 0xFF00) != 0x6100) {
            return answer;
        } else {
            ArrayList<ResponseAPDU> list = new ArrayList<ResponseAPDU>();
            int length = 0;
            while (((sw & 0xFF00) == 0x6100) || ((sw & 0xFF00) == 0x6200)) {
                list.add(answer);
                length += answer.getLe();
                CommandAPDU getResponse = getGetResponseAPDU(apdu.getCLA(), sw);
                answer = sendAPDU(getResponse);
                sw = answer.sw();
            }
            list.add(answer);
            length += answer.getLe();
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
    }

    private CommandAPDU getGetResponseAPDU(byte original_cla, int sw) {
        // The CLA takes its high nibble from GET_RESPONSE_CLA_BYTE and its low nibble from the
        // original CLA. INS is C0, P1 and P2 are 0, and Le is SW2. For CLA 0x84 and SW 0x6110,
        // this gives 04 C0 00 00 10.
        return new CommandAPDU(new byte[]{(byte) ((GET_RESPONSE_CLA_BYTE & 0xF0) | (original_cla & 0xF)), (byte) 0xC0, (byte) 0, (byte) 0, (byte) sw});
    }
    /**
     * The AID selected by selectInstaller. setArguments replaces it.
     */
    private byte[] installerAid  = Utils.parse("A000000003000000");

    /**
     * The argument of the command line that is not an option: the installer AID, in hex.
     */
    public void setArguments(String[] args) {
        // Only the first argument is used. It must be a hex string.
        installerAid = Utils.parse(args[0]);
    }

    /**
     * "java", in any case, selects the plain CardReader. Any other name is loaded by reflection
     * from this package and must be a CardReader subclass with a public no-argument constructor. A
     * stack trace of the call is printed as a trace.
     */
    public void setDriver(String driver) throws Exception {
        System.out.println("setDriver(" + driver + ")");
        new Exception().printStackTrace();
        CardReader cad;
        if (driver.equalsIgnoreCase("java")) {
            cad = new CardReader();
        } else {
            String name = "com.sun.tck.bvtool.gp." + driver;
            cad = (CardReader) Class.forName(name).newInstance();
        }
        setCad(cad);
    }

    /**
     * The first parameter is the installer AID, the second the name of the method to invoke;
     * remaining parameters are passed to that method.
     *
     * @param args
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: <installer AID> <command> [<cap file>] [config file]");
            return;
        }
        PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out));
        try {
            GPCardService service = new GPCardService();
            // Uses the JPCSC reader class before init, so the logged driver type shows it.
            service.setDriver("JPCSC");
            // Passes only the installer AID as the configuration arguments.
            service.init(new String[]{args[0]}, out, out);
            service.startTest(".", 10);
            // The arguments after the command name are handed to the invoked method.
            String[] methArgs = new String[args.length - 2];
            System.arraycopy(args, 2, methArgs, 0, methArgs.length);
            String command = args[1];
            invoke(service, command, methArgs);
        } finally {
            out.flush();
        }
    }

    /**
     * Looks up a public method with that name taking String[]. If there is none, it calls a
     * no-argument method of the same name. A checked exception from the String[] call is unwrapped
     * and rethrown, while exceptions from the no-argument call propagate as reflection throws
     * them.
     */
    public static Object invoke(Object instance, String name, String[] args) throws Exception {
        try {
            Method meth = instance.getClass().getMethod(name, new Class[]{args.getClass()});
            return meth.invoke(instance, new Object[]{args});
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof Exception) {
                throw (Exception) t;
            } else {
                throw e;
            }
        } catch (NoSuchMethodException e) {
            // Fall back to a method without parameters
            Method meth = instance.getClass().getMethod(name);
            return meth.invoke(instance);
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Flushes after each message so that the log keeps pace with the APDU exchange.
     */
    public void out(String msg) {
        if (out == null) {
            System.out.println(msg);
        } else {
            out.println(msg);
            out.flush();
        }
    }

    /**
     * Closes the reader's terminal. stopTest alone does not do this.
     */
    public void stop() throws Exception {
        if (cad != null) {
            cad.stop();
        }
    }
}
