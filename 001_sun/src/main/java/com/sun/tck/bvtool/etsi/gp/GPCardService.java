/*
 * Drives a smart card through a GlobalPlatform card manager: it loads CAP file contents, installs
 * applets and makes them selectable, and deletes packages or instances, while also serving as its
 * own communication service. Every command goes through sendAPDU to the nested CardReader, which
 * wraps a javax.smartcardio card; sendApduToCardManager adds GET RESPONSE chaining, and send adds
 * a status check on top of that. Two flags share state: isInSession records that selectInstaller
 * already authenticated, and isInGPAction stops sendAPDU from clearing that flag during
 * installCAPFile. init must set the output writer before startTest connects and powers up the
 * card, and main with invoke lets a public method be run by name from the command line.
 */
package com.sun.tck.bvtool.etsi.gp;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.invoke.CardServicesPool;
import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CardService;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.CommunicationService;
import com.sun.javacard.cjck.userinterface.FatalException;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.tck.bvtool.etsi.gsm.StatusCodes;
import com.sun.tck.bvtool.security.KeyDescr;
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
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;

/**
 * Global Platform driver that uses a {@link GPCardService.CardReader}
 * to load and install applets on the card using the GlobalPlatform protocol.
 */
public class GPCardService
        implements CJCKCardService, CardService, CommunicationService {
    /**
     * True once selectInstaller has selected the installer and finished authentication. powerUp
     * clears it, and so does every command sendAPDU sends outside a GP action, so the next
     * selectInstaller authenticates again.
     */
    boolean isInSession;
    /**
     * Set only while installCAPFile runs, so the many commands it sends keep isInSession intact.
     */
    boolean isInGPAction;
    
    /**
     * Only the high four bits are used when building GET RESPONSE; the low four come from the
     * command being continued.
     */
    private byte GET_RESPONSE_CLA_BYTE = 0;

    @Override
    public CommunicationService getCommunicationService(int number) throws CardProxyException {
        // The service handles communication itself, so the same instance is returned for every
        // channel number.
        return this;
    }

    private StatefulCardTerminal terminal;

    /**
     * Binds a fresh CardReader to the terminal and replaces any reader set earlier by setCad or
     * setDriver, so call setDriver after this if another driver is wanted. It also caches the
     * terminal's inserted card, which later receives notices of registered and deleted cap files.
     */
    @Override
    public void setCardTerminal(StatefulCardTerminal terminal) {
        this.terminal = terminal;
        cad = new CardReader(terminal);
        card = terminal.getInsertedCard();
    }

    protected StatefulCardTerminal getCardTerminal() {
        return terminal;
    }

    /**
     * Provides java based data transfer.
     */
    public static class CardReader {
        /**
         * Null when the reader is built with the no-argument constructor, until init picks a
         * terminal from the pool.
         */
        private StatefulCardTerminal terminal;

        /**
         * Replaced on each powerUp; init or powerUp must run before sendAPDU or powerDown.
         */
        private javax.smartcardio.Card card;

        public CardReader(StatefulCardTerminal terminal) {
            this.terminal = terminal;
        }
        
        public CardReader() {
            /* do nothing */
        }

        /**
         * Falls back to the first terminal in the pool when none was given, waits up to 600000 ms
         * for a card, connects, and prints the ATR and historical bytes in hex to out. A
         * CardException while waiting becomes a CAD-scope FatalException.
         */
        public void init(PrintWriter out) throws FatalException {
            if (terminal == null) {
                terminal = (StatefulCardTerminal) CardServicesPool.getAvailableTerminals().get(0);
            }
            try {
                terminal.waitForCardPresent(600000L);
            } catch (CardException ex) {
                throw new FatalException(FatalException.Scope.CAD, I18n.getString("card.exception.waitforpresent", ex));
            }

            card = terminal.connectToCard("*");
            out.println("ATR: bytes: 0x" + Utils.canonize(card.getATR().getBytes())
                    + " historical bytes: 0x" + Utils.canonize(card.getATR().getHistoricalBytes()));
            out.flush();
        }

        /**
         * Converts through raw bytes in both directions and maps each failure to a scope: card
         * removal is Card scope, and other transmit errors are CAD scope.
         */
        public ResponseAPDU sendAPDU(CommandAPDU capdu) throws FatalException {
            javax.smartcardio.CommandAPDU scApdu = new javax.smartcardio.CommandAPDU(capdu.getBytes());
            try {
                javax.smartcardio.ResponseAPDU scAnswer = card.getBasicChannel().transmit(scApdu);
                return new ResponseAPDU(scAnswer.getBytes());
            } catch (CardNotPresentException ex) {
                throw new FatalException(FatalException.Scope.Card, I18n.getString("cardnopresent.exception.transmit", ex));
            } catch (CardException ex) {
                // A failed transmit is blamed on the card when the terminal reports it gone; the
                // FatalException thrown here is not a CardException, so it escapes the inner
                // catch. If the presence check itself fails, the error falls through and is
                // reported as a CAD fault.
                try {
                    if (!terminal.isCardPresent()) {
                        throw new FatalException(FatalException.Scope.Card, I18n.getString("card.exception.transmit", ex));
                    }
                } catch (CardException ex1) {
                    /* do nothing */
                }
                throw new FatalException(FatalException.Scope.CAD, I18n.getString("card.exception.transmit", ex));
            }
        }
        
        /**
         * Requests CAD to perform power-up.
         *
         * @throws FatalException if there is any deviation in behavior.
         */
        public void powerUp() throws FatalException {
            // Opens a new connection and replaces the previous card reference; with the
            // no-argument constructor, init must have set the terminal first.
            card = terminal.connectToCard("*");
        }
        
         /**
         * Requests CAD to perform power-down.
         *
         * @throws FatalException if there is any deviation in behavior.
         */

        public void powerDown() throws FatalException {
            try {
                // Passing true asks javax.smartcardio to reset the card on disconnect.
                card.disconnect(true);
            } catch (CardException ex) {
                throw new FatalException(FatalException.Scope.Card, I18n.getString("card.exception.disconnect", ex));
            }
        }

        /**
         * Releases the reader; does nothing by default.
         *
         * @exception Exception if an undefined error occures.
         */
        public void release() throws Exception {
            
        }
    }
    /**
     * Default driver with no terminal; setCardTerminal, setCad or setDriver replace it.
     */
    private CardReader cad = new CardReader();
    /**
     * Its checksum produces the host cryptogram in createExternalAuthenticate.
     */
    private KeyDescr key;
    protected TLVPrototypeFactory parser;

    /**
     * Notified of registered and deleted cap files only when non-null; setCardTerminal fills it
     * from the terminal.
     */
    protected Card card;


    public void setCad(CardReader cad) {
        this.cad = cad;
    }

    public TLVPrototypeFactory getFactory() {
        return parser;
    }

    /**
     * Interface function
     *
     * @param workingDir         working directory.
     * @param numberOfExecutions number of executions.
     * @throws CardProxyException CardProxyException
     */
    @Override
    public void startTest(String workingDir, int numberOfExecutions) throws CardProxyException {
        // cad.init prints to out, so init(String[], PrintWriter, PrintWriter) must have set the
        // writer before this call.
        cad.init(out);
        resetCard();
    }

    /**
     * Powers up the card and sends the initial configuration APDUs, including the default transport key.
     *
     * @throws CardProxyException if an APDU can not be sent
     */

    public void resetCard() throws CardProxyException {
        // Power-up clears isInSession. The three fixed configuration commands that follow are sent
        // in this order, and their status words are not checked.
        powerUp();
        sendAPDU(new CommandAPDU(Utils.parse("D08111222000112233445566778899aabbccddeeff00112233445566778899aabbccddeeff")));
        sendAPDU(new CommandAPDU(Utils.parse("D080010000")));
        sendAPDU(new CommandAPDU(Utils.parse("D08000003A11FF050001000005404142434445464748494A4B4C4D4E4F404142434445464748494A4B4C4D4E4F404142434445464748494A4B4C4D4E4F0215")));

    }

    /**
     * Parses a hex string into a command and sends it through the checking send below.
     */
    private ResponseAPDU send(String apdu) throws CardProxyException {
        return send(new CommandAPDU(Utils.parse(apdu)));
    }

    /**
     * Goes through sendApduToCardManager so GET RESPONSE chaining is handled, then turns any
     * status other than success or a warning into a CardProxyException that names the status word
     * in hex; a status word 0x6A82 would give the text "Unknown SW:0x6a82".
     */
    private ResponseAPDU send(CommandAPDU apdu) throws CardProxyException {
        ResponseAPDU answer = sendApduToCardManager(apdu);
        if (!isOk(answer)) {
            throw new CardProxyException("Unknown SW:0x" + Integer.toHexString(answer.sw() & 0xffff));
        }
        return answer;
    }

    /**
     * Interface function
     *
     * @throws CardProxyException CardProxyException
     */

    @Override
    public void stopTest() throws CardProxyException {
        // Reader release failures are only printed to out, so stopping a test never fails.
        try {
            cad.release();
        } catch (Exception e) {
            e.printStackTrace(out);
        }
    }

    /**
     * Performs power up of the card.
     *
     * @throws CardProxyException
     */


    @Override
    public void powerUp() throws CardProxyException {
        // A fresh power-up invalidates any authenticated session, so the next selectInstaller must
        // authenticate again.
        isInSession = false;
        out("GP.powerUp()");
        cad.powerUp();
    }
   


    /**
     * Performs power down of the card.
     *
     * @exception CardProxyException if the power down fails.
     */


    @Override
    public void powerDown() throws CardProxyException {
        out("GP.powerDown()");
        // Any failure from the reader, not only CardProxyException, is printed and rethrown as
        // CardProxyException.
        try {
            cad.powerDown();
        } catch (Exception ex) {
            ex.printStackTrace();
             throw new CardProxyException(I18n.getString("power.down.exception", ex));
        }
        // After a successful power-down this waits resetDelay milliseconds. wait needs this
        // object's monitor, hence the synchronized block, and an interruption just ends the pause
        // early.
        if (resetDelay > 0) {
            synchronized (this) {
                try {
                    wait(resetDelay);
                } catch (Exception ex) {
                    /* do nothing */
                }

            }
        }
    }

    /**
     * Conversion and class or CAP file loading through these entry points are not supported by
     * this driver; installCAPFile is the supported install path.
     */
    @Override
    public String convertPackage(String srcPckName, AppletID destID, int verMaj, int verMin, String baseDir, String parentDir,
            boolean mapFlag, String mapFileName, AppletProperties[] appletProp) throws CardProxyException {
        throw new UnsupportedOperationException(I18n.getString("not.supported.yet"));
    }

    @Override
    public boolean loadClassFileApplets(String[] toConv, AppletProperties[] classPropArray, String base, String parent) throws CardProxyException {
        throw new UnsupportedOperationException(I18n.getString("not.supported.yet"));
    }

    @Override
    public boolean loadCapFileApplets(String[] capFiles, AppletProperties[] capPropArray, String destAppletDir) throws CardProxyException {
        throw new UnsupportedOperationException(I18n.getString("not.supported.yet"));
    }

    
    /**
     * Class byte for GlobalPlatform commands; JC_CM_CLA below is the class byte used for SELECT.
     */
    private static final byte GP_CLA = (byte) 0x80;
    private static final byte JC_CM_CLA = (byte) 0x00;

    private static final byte DELETE_INS = (byte) 0xE4;
    private static final byte INSTALL_INS = (byte) 0xE6;
    private static final byte LOAD_INS = (byte) 0xE8;
    private static final byte SELECT_INS = (byte) 0xA4;

    private static final byte SELECT_BY_DF_NAME = (byte) 0x04;
    private static final byte AID_TAG = (byte) 0x4f;
    public static final byte APPLICATION_SPECIFIC_PARAMETERS_TAG = (byte) 0xc9;
    public static final byte SYSTEM_SPECIFIC_PARAMETERS_TAG = (byte) 0xef;
    public static final byte VOLATILE_DATA_SPACE_LIMIT_TAG = (byte) 0xc7;
    public static final byte NON_VOLATILE_DATA_SPACE_LIMIT_TAG = (byte) 0xc8;
    public static final byte SECURITY_DOMAIN_PRIVILEDGE = (byte) 0x80;
    public static final byte DAP_VERIFICATION_PRIVILEDGE = (byte) 0xC0;
    public static final byte DELEGATED_MANAGEMENT_PRIVILEDGE = (byte) 0xA0;
    public static final byte CARD_LOCK_PRIVILEDGE = (byte) 0x10;
    public static final byte CARD_TERMINATE_PRIVILEDGE = (byte) 0x08;
    public static final byte DEFAULT_SELECTED_PRIVILEDGE = (byte) 0x04;
    public static final byte CVM_MANAGEMENT_PRIVILEDGE = (byte) 0x02;
    public static final byte MANDATED_DAP_VERIFICATION_PRIVILEDGE = (byte) 0xC1;

    private static final int SW_OK = 0x9000;
    private static final int HEADER_LENGTH = 5 + 32;
    /**
     * Largest data block of one LOAD command: 254 bytes before getHeaderLength is subtracted.
     */
    private static final int APDU_LENGTH = 255 - 1;
    private static final int APDU_LENGTH_NET = APDU_LENGTH - HEADER_LENGTH;

    /**
     * Log writer. Null is allowed here, in which case out(String) falls back to System.out.
     */
    public java.io.PrintWriter out;
    protected PrintWriter ref;


    /**
     * Selects the installer by installerAid and runs the authentication exchange only when no
     * session is recorded; otherwise it sends nothing. A failed SELECT throws here, and a failed
     * challenge or authenticate command throws from send.
     */
    public void selectInstaller() throws CardProxyException {
        out("GP.selectInstaller");
        if (!isInSession) {
            CommandAPDU apdu = new CommandAPDU(JC_CM_CLA, SELECT_INS, SELECT_BY_DF_NAME, (byte) 0x00, installerAid, (byte) 0x00);
            ResponseAPDU answer = sendAPDU(apdu);
            if (!isOk(answer)) {
                throw new CardProxyException(I18n.getString("can.not.select.installer"));
            }
        
            out("START SESSION");
            // The card's reply data to this fixed command, together with the host challenge, feeds
            // ExternalAuthenticator, which builds the authenticate command sent next.
            answer = send("80 50 00 00 08 11 22 33 44 55 66 77 88 00");
            ExternalAuthenticator auth = new ExternalAuthenticator(
                    "4041424344454647 48494A4B4C4D4E4F",
                    "4041424344454647 48494A4B4C4D4E4F"
            );
            CommandAPDU extAuth;
            try {
                extAuth = auth.createAnswer(Utils.parse("1122334455667788"), answer.getResponseData());
            } catch (Exception e) {
                e.printStackTrace(out);
                throw new CardProxyException(I18n.getString("can.not.create.external.authenticate", e));
            }
            send(extAuth);
            // Set last, so a failure anywhere above leaves the session unrecorded and the whole
            // exchange runs again on the next call.
            isInSession = true;
        }
    }

    /**
     * Starts secure session for the Java Card Runtime Environment.
     *
     * @throws CardProxyException
     */
    
    public void startSession() throws CardProxyException {
        byte[] hostChallenge = Utils.parse("11 22 33 44 55 66 77 88 00");
        ResponseAPDU answer = send("80 50 00 00 08 11 22 33 44 55 66 77 88 00");
        // Works on the raw response bytes, including the status word: the eight bytes at offset 12
        // go to the start of the 24-byte block and the host challenge fills bytes 8 to 15. Then
        // 0x80 at byte 16 marks the padding, and the remaining bytes stay zero.
        byte[] data = answer.getBytes();
        byte[] challenge = new byte[24];
        System.arraycopy(data, 12, challenge, 0, 8);
        System.arraycopy(hostChallenge, 0, challenge, 8, 8);
        challenge[16] = (byte) 0x80;
        // Sent with class 0x84 and INS 0x82; the data is the 16-byte array from
        // createExternalAuthenticate.
        send(new CommandAPDU((byte) 0x84, (byte) 0x82, (byte) 00, (byte) 00, createExternalAuthenticate(challenge), (byte) 00));
    }

    /**
     * Feeds the whole request into the key's checksum and copies the first eight bytes of the
     * result to the start of a 16-byte array, leaving the last eight bytes zero. Security errors
     * become CardProxyException.
     */
    private byte[] createExternalAuthenticate(byte[] request) throws CardProxyException {
        byte[] retVal = new byte[16];
          try {
            key.checksum.update(request, 0, request.length);
            byte[] hostCryptogram = key.checksum.calculateCheckSum();
            System.arraycopy(hostCryptogram, 0, retVal, 0, 8);
            return retVal;
        } catch (GeneralSecurityException e) {
            throw new CardProxyException(I18n.getString("can.not.create.response", e));
        }
    }

    /**
     * @param applets  array of descriptions of applet(s) for installation
     * @param catFile  name of cap file to install from
     * @param outputDir output dir
     * @return true if installation is successful
     * @throws CardProxyException throws if any expected error happen
     */


    @Override
    public boolean installCAPFile(AppletProperties[] applets, String catFile, String outputDir) throws CardProxyException {
        // While this is set, sendAPDU keeps isInSession, so the session opened by selectInstaller
        // survives all load and install commands.
        isInGPAction = true;
        try {
            selectInstaller();
            GPCapFileInfo info = GPCapFileInfo.createData(out, catFile);
            // Applets without a package AID get the one read from the cap file, so each later step
            // can rely on it.
            for (AppletProperties apl : applets) {
                if (apl.getPackageAID() == null) {
                    apl.setPackageAID(info.packageAID);
                }
            }
            if (card != null) {
                    card.notifyRegisteredCapFile(info.packageAID, applets);
            }
            // install runs only if load returns true; a false from either step is returned rather
            // than thrown.
            return load(info) && install(info, applets);
        } catch (Exception e) {
            // CardProxyException passes through unchanged; any other failure, such as reading the
            // cap file, is printed and wrapped.
            if (e instanceof CardProxyException) {
                throw (CardProxyException) e;
            }
            e.printStackTrace(out);
            throw new CardProxyException(I18n.getString("io.exception.cap.installation", e));
        } finally {
            // Cleared even on failure, so later commands reset isInSession again.
            isInGPAction = false;
        }
    }

    /**
     * Sends INSTALL for load, splits the cap file data into LOAD blocks, and sends every block
     * before checking any status, so a failed block does not stop later blocks from being sent.
     * The first non-success status makes it return false.
     */
    public boolean load(GPCapFileInfo info) throws CardProxyException, EncodingException {
        out("GP.load " + info);
        if (!installForLoad(info)) {
            out("!! install for load fails.");
            return false;
        }
        List<CommandAPDU> list = dataToLoadApdus(info.data);
        out("list.length=" + list.size());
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
    
    public boolean installForLoad(GPCapFileInfo info) throws CardProxyException {
        out("GP.installForLoad " + info);
        AppletID aid = info.packageAID;
        byte[] aidBytes = aid.getBytes();
        // Layout: one length byte, the package AID, then four zero length bytes for the remaining
        // fields, which stay empty. A 7-byte AID gives 12 bytes.
        byte[] data = new byte[aidBytes.length + 5];
        int offset = 0;
        offset = encodeArrayAsLV(data, offset, aidBytes);
        data[offset++] = 0x00;
        data[offset++] = 0x00;
        data[offset++] = 0x00;
        data[offset++] = 0x00;
        // P1 0x02 selects the load variant of INSTALL.
        CommandAPDU apdu = new CommandAPDU(GP_CLA, INSTALL_INS, (byte) 0x02, (byte) 0x00, data, (byte) 0x01);
        ResponseAPDU answer = sendApduToCardManager(apdu);
        out("STATUS: " + GPConstants.getInstall().findName(answer.sw()));
        return isOk(answer);
    }

    private static final byte[] EMPTY = new byte[0];

    /**
     * Lets a missing applet parameter array encode as an empty value.
     */
    private static byte[] nullToEmpty(byte[] data) {
        return (data == null) ? EMPTY : data;
    }

    /**
     * Builds the INSTALL for install data: the package AID, the applet AID twice (in the module
     * and the instance positions), a one-byte privilege field, the install parameters as LV, and
     * an empty token, all sent with P1 0x04. Inside this method the local encoder named out
     * shadows the log writer field, but out(String) calls still reach the logging method.
     */
    public boolean installForInstall(String name, AppletID packageID, AppletProperties applet) throws EncodingException, CardProxyException {
        out("GP.installForInstall " + name + "" + applet);
        TLVEncoder out = new TLVEncoder(1024);
        byte[] packAidBytes = packageID.getBytes();
        byte[] appletAidBytes = applet.getAID().getBytes();

        encodeArrayAsLV(out, packAidBytes);

        encodeArrayAsLV(out, appletAidBytes);

        encodeArrayAsLV(out, appletAidBytes);

        // Length of the privilege field, which holds exactly one byte.
        out.out().write(0x01);

        out.out().write(applet.getPriviledges());

        // install parameters
        out.startLV("Install parameters field");

        encodeInstallParameters(out, applet);

        // end closes the length opened by startLV, so the LV covers everything
        // encodeInstallParameters wrote.
        out.end("Install parameters field");
        
        // Zero length for the install token.
        out.out().write(0x00);
        CommandAPDU apdu = new CommandAPDU(GP_CLA, INSTALL_INS, (byte) 0x04, (byte) 0x00, out.toByteArray(), (byte) 0x01);
        ResponseAPDU answer = sendApduToCardManager(apdu);
        
        out("STATUS: " + GPConstants.getInstall().findName(answer.sw()));
        return isOk(answer);
    }

    /**
     * Raw GP parameters, when set, are written as given and replace everything else. Otherwise a
     * C9 element carries the applet parameters (empty when there are none), followed by C7 and C8
     * two-byte space limits that are left out when zero. Subclasses can override this to change
     * the field.
     */
    protected void encodeInstallParameters(TLVEncoder out, AppletProperties applet) throws EncodingException {
        byte[] a9args = nullToEmpty(applet.getParms());
        byte[] args = applet.getGPParameters();
        if (args != null) {
            out.out().write(args);
        } else {
            out.startTag(APPLICATION_SPECIFIC_PARAMETERS_TAG);
            out.out().write(a9args);
            out.end();
            encodeNonZeroShortAsTLV(out, VOLATILE_DATA_SPACE_LIMIT_TAG, applet.getVolatileSpace());
            encodeNonZeroShortAsTLV(out, NON_VOLATILE_DATA_SPACE_LIMIT_TAG, applet.getNonVolatileSpace());
        }
    }

    /**
     * Zero means no limit was requested, so the tag is left out; any other value is written as two
     * bytes, so 1024 becomes 0x0400.
     */
    private void encodeNonZeroShortAsTLV(TLVEncoder out, byte tag, int value) throws EncodingException {
        if (value != 0) {
            out.startTag(tag);
            out.out().write(value, 2);
            out.end();
        }
    }

    String aidString = "A0:00:00:00:62:03:01:0A:01:01:02:01:04:05:01:81";

    // make selectable
    public boolean installForMakeSelectable(String name, AppletProperties applet) throws CardProxyException {
        out("GP.installForMakeSelectable " + name + " " + applet);
        byte[] aidBytes = applet.getAID().getBytes();
        // Layout of 7 + AID length bytes: empty load file and module AIDs, the applet AID as LV, a
        // one-byte privilege field holding zero, and empty parameter and token fields. P1 0x08 is
        // the make-selectable variant.
        byte[] data = new byte[7 + aidBytes.length];
        int pos = 0;
        data[pos++] = 0x00;
        data[pos++] = 0x00;
        pos = encodeArrayAsLV(data, pos, aidBytes);
        data[pos++] = 0x01;
        data[pos++] = 0x00;
        data[pos++] = 0x00;
        data[pos++] = 0x00;
        CommandAPDU apdu = new CommandAPDU(GP_CLA, INSTALL_INS, (byte) 0x08, (byte) 0x00, data, (byte) 0x01);
        ResponseAPDU answer = sendApduToCardManager(apdu);
        out("STATUS: " + GPConstants.getInstall().findName(answer.sw()));
        return isOk(answer);
    }

    /**
     * Selects the installer first, which opens a session if none is recorded. The data is tag 0x4F
     * followed by the AID as LV, and P2 0x80 also asks for related objects, which is why
     * deletePackageAndInstances passes true.
     */
    public boolean deleteObject(AppletID aid, boolean deleteRelated) throws CardProxyException {
        out("GP.deleteObject " + aid + " deleteRelated=" + deleteRelated);
        selectInstaller();
        byte p2 = (byte) (deleteRelated ? 0x80 : 0x00);
        byte[] aidBytes = aid.getBytes();
        byte[] data = new byte[aidBytes.length + 2];
        data[0] = AID_TAG;
        encodeArrayAsLV(data, 1, aidBytes);
        CommandAPDU apdu = new CommandAPDU(GP_CLA, DELETE_INS, (byte) 0x00, p2, data, (byte) 0x00);
        ResponseAPDU answer = sendApduToCardManager(apdu);
        out("STATUS: " + GPConstants.getDelete().findName(answer.sw()));
        return isOk(answer);
    }

    /**
     * Writes a single length byte, so data must be shorter than 256 bytes. It returns the offset
     * just past the copied data: offset 0 with 7 bytes returns 8.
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
     * Success and warning status words, as judged by StatusCodes, both count as OK.
     */
    public static boolean isOk(ResponseAPDU answer) {
        return StatusCodes.isOkOrWarning(answer.sw());
    }

    /**
     * Bytes reserved in each LOAD block. It is 0 here, so blocks carry the full 254 bytes;
     * subclasses that wrap LOAD commands can override it.
     */
    public int getHeaderLength() {
        return 0;
    }


    private ArrayList<CommandAPDU> dataToLoadApdus(TLV tlv) throws EncodingException {
        byte[] data = tlv.toByteArray();
        return dataToLoadApdus(data, 0, data.length);
    }

    /**
     * Splits data into LOAD commands: P1 is 0x80 on the last block and 0x00 otherwise, and P2
     * counts blocks from 0. For 600 bytes with header length 0, the blocks hold 254, 254 and 92
     * bytes with P2 0, 1 and 2, and only the third has P1 0x80. Empty input gives an empty list.
     */
    public ArrayList<CommandAPDU> dataToLoadApdus(byte[] data, int offset, int length) {
        ArrayList<CommandAPDU> retVal = new ArrayList<CommandAPDU>();
        int blockNumber = 0;
        int limit = offset + length;
        int apduLengthNet = APDU_LENGTH - getHeaderLength();

        for (int pos = offset; pos < limit;) {
            int blockLength = Math.min(apduLengthNet, limit - pos);
            byte[] apduData = new byte[blockLength];
            System.arraycopy(data, pos, apduData, 0, blockLength);
            pos += blockLength;
            byte controlParameter = (pos == limit) ? (byte) 0x80 : (byte) 0x00;

            retVal.add(new CommandAPDU(GP_CLA, LOAD_INS, controlParameter, (byte) (blockNumber++), apduData, (pos < limit) ? (byte) 0x00 : (byte) 0x01));
        }
        return retVal;
    }
    
 /**
  * Runs both INSTALL steps for each applet and keeps going after a failure. Each call sits before
  * && retVal, so an earlier false never skips it, and the result is true only if every step
  * succeeded.
  */
 public boolean install(GPCapFileInfo info, AppletProperties[] appletPropertiesArray) throws EncodingException, CardProxyException {
        boolean retVal = true;
        for (AppletProperties appletProperties : appletPropertiesArray) {
            retVal = installForInstall(info.toString(), info.packageAID, appletProperties) && retVal;
            retVal = installForMakeSelectable(String.valueOf(info), appletProperties) && retVal;
        }
        return retVal;
    } 

    @Override
    public void reset() throws CardProxyException {
        powerDown();
        powerUp();
    }

    /**
     * requests CAD to perform data transfer with JCRE.
     *
     * @param capdu data to send to JCRE.
     * @return response from the JCRE.
     * @throws CardProxyException if there is any deviation in behavior.
     */


    @Override
    public ResponseAPDU sendAPDU(CommandAPDU capdu) throws CardProxyException {
        // Outside installCAPFile every command drops the recorded session, so the next
        // selectInstaller authenticates again.
        if (!isInGPAction) {
            isInSession = false;
        }
        out("  CAD:<<< " + capdu);
        ResponseAPDU retVal = cad.sendAPDU(capdu);
        out("  CAD:" + ">>> " + retVal);
        // Flushes the field directly, so this method needs the writer set by init.
        out.flush();
        return retVal;
    }

    @Override
    public Hashtable getProperties() {
        throw new UnsupportedOperationException(I18n.getString("not.supported.yet"));
    }

    /**
     * Milliseconds that powerDown waits after disconnecting; 0 means no wait.
     */
    private int resetDelay = 0;
    
    /**
     * An array to gather objects for command line configuration
     *
     * @return objects configured from the command line
     */
    protected Object[] getConfigurables() {
        return new Object[]{this};
    }

    /**
     * Interface execution method.
     *
     * @param args vector of strings got from the command line
     * @param out  stream to output result of the test
     * @param ref  reference stream
     */
    @Override
    public void init(String[] args, PrintWriter out, PrintWriter ref) {
        // The writers are stored even when args is null; in that case command-line configuration
        // is skipped.
        this.out = out;
        this.ref = ref;

         if (args == null) {
            return;
        }
        // Applies the command-line arguments to every object returned by getConfigurables.
        CommandLineAdapter adapter = new CommandLineAdapter(getConfigurables());
        adapter.init(args);
        out("(DRIVER type=" + cad.getClass().getSimpleName() + ")");
    }


    /**
     * Deletes each instance without related objects, notifies the card only on success, and keeps
     * going after a failure. The result is true only if every delete succeeded, and an empty array
     * returns true.
     */
    @Override
    public boolean deleteAppletInstances(AppletProperties[] applets) throws CardProxyException {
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
    public boolean deletePackage(AppletID packageID, String capFileName) throws CardProxyException {
        // Deletes only the package object; capFileName is not used.
        boolean retVal = deleteObject(packageID, false);
        if (retVal && (card != null)) {
            card.notifyDeletedCapFile(packageID);
        }
        return retVal;
    }

    @Override
    public boolean deletePackageAndInstances(AppletID packageID, String capFileName) throws CardProxyException {
        // Same as deletePackage but with deleteRelated set, so P2 0x80 asks the card to remove the
        // instances too.
        boolean retVal = deleteObject(packageID, true);
        if (retVal && (card != null)) {
            card.notifyDeletedCapFile(packageID);
        }
        return retVal;
    }

    /**
     * Sends each APDU to the card manager, clearing data responses.
     *
     * @param apdus array of APDU's to send
     * @return list of responses
     * @throws CardProxyException throws if at least one response can not be cleared with GET RESPONSE call
     */
    public List<ResponseAPDU> sendApduListToCardManager(CommandAPDU... apdus) throws CardProxyException {
        // Responses come back in the same order as the commands, and a failure status does not
        // stop the remaining commands.
        ArrayList<ResponseAPDU> retVal = new ArrayList<ResponseAPDU>();
        for (CommandAPDU apdu : apdus) {
            retVal.add(sendApduToCardManager(apdu));
        }
        return retVal;
    }

    /**
     * This method provide data-responses clearing
     *
     * @param apdu line to send
     * @return combined response
     * @throws CardProxyException throws if response can not be cleared with GET RESPONSE call
     */
    public ResponseAPDU sendApduToCardManager(CommandAPDU apdu) throws CardProxyException {
        // A status of 61xx means more data is waiting; any other answer is returned as it is.
        ResponseAPDU answer = sendAPDU(apdu);
        int sw = answer.sw();
        if ((sw & 0xff00) != 0x6100) {
            return answer;
        }
        ArrayList<ResponseAPDU> list = new ArrayList<ResponseAPDU>();
        int length = 0;
        // Keeps issuing GET RESPONSE while the status is 61xx or 62xx, each time asking for the
        // low status byte as the length, so 61 20 leads to a request for 0x20 bytes. The data of
        // every response is then joined in order with the last status word appended: 0x10 bytes,
        // then 0x20 bytes with a final 9000, give a 0x30-byte body plus 90 00.
        while ((sw & 0xff00) == 0x6100 || ((sw & 0xff00) == 0x6200)) {
            list.add(answer);
            length += answer.getLe();
            answer = sendAPDU(getGetResponseAPDU(apdu.getCLA(), sw));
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

    /**
     * Keeps the low four bits of the original class byte and takes the high four from
     * GET_RESPONSE_CLA_BYTE. With that field at 0, class 0x84 becomes 0x04 and 0x80 becomes 0x00;
     * Le is the low status byte.
     */
    private CommandAPDU getGetResponseAPDU(byte original_cla, int sw) {
        return new CommandAPDU(new byte[]{(byte) ((GET_RESPONSE_CLA_BYTE & 0xf0) | (original_cla & 0xf)), (byte) 0xC0, (byte) 0, (byte) 0, (byte) sw});
    }

    /**
     * Installer AID used by selectInstaller; setArguments replaces it.
     */
    private byte[] installerAid = Utils.parse("A000000003000000");

    /**
     * The argument of the command line that is not an option: the installer AID, in hex.
     */
    public void setArguments(String[] args) {
        // Only the first argument is used; an empty array throws.
        installerAid = Utils.parse(args[0]);
    }

    /**
     * Reads one applet spec starting at offset: the AID in hex, then optionally either "app:"
     * followed by hex applet parameters or raw hex GP parameters (an empty field sets neither),
     * then optionally the privileges in hex. {"A0000000620301", "app:0102", "04"} gives parameters
     * 01 02 and privileges 4.
     */
    private AppletProperties parse(String[] list, int offset) {
        AppletProperties retVal = new AppletProperties("unknown.package", null, "unknown.class");
        retVal.setAID(new AppletID(Utils.parse(list[offset++])));
        if (offset >= list.length) {
            return retVal;
        }
        if (list[offset].startsWith("app:")) {
            retVal.setParms(Utils.parse(list[offset].substring(4)));
        } else {
            if (!list[offset].isEmpty()) {
                retVal.setGPParameters(Utils.parse(list[offset]));
            }
        }
        offset++;
        if (list.length > offset && list[offset].length() > 0) {
            retVal.setPriviledges(Integer.parseInt(list[offset++], 16));
        }
        return retVal;
    }

    /**
     * args[0] is the cap file, and each later argument is one comma-separated applet spec for
     * parse, such as "A0000000620301,app:0102,04". The outcome is logged and returned.
     */
    public boolean install(String[] args) throws Exception {
        final String capFile = args[0];
        AppletProperties[] applets = new AppletProperties[args.length - 1];
        for (int i = 0; i < applets.length; i++) {
            applets[i] = parse(args[i + 1].split(","), 0);
        }
        boolean retVal = installCAPFile(applets, capFile, ".");
        StringBuilder line = new StringBuilder("install(capFile=").append(capFile);
        for (AppletProperties applet : applets) {
            line.append(" ").append(applet.getAID());
        }
        line.append(")");
        out(line + ((retVal) ? " is SUCCESSFUL" : " is FAILED"));
        return retVal;
    }

  
    /**
     * args[0] is either a hex package AID or a cap file path from which the package AID is read,
     * and the applet spec fields start at args[1]. The make-selectable step runs only if the
     * install step passed, and failures are only logged.
     */
    public void installApplet(String[] args) throws Exception {
        if (args.length < 2) {
            throw new IllegalArgumentException(I18n.getString("aid.not.defined"));
        }
        String val = args[0];
        AppletID parent;
        if (Utils.isHexString(val)) {
            parent = new AppletID(Utils.parse(val));
        } else {
           parent = GPCapFileInfo.createData(out, val).packageAID;
         }
        AppletProperties applet = parse(args, 1);
        selectInstaller();
        boolean status = installForInstall(val, parent, applet);
        out("INSTALL(for INSTALL) " + ((status) ? "PASSED" : "FAILED"));
        if (status) {
            status = installForMakeSelectable(val, applet);
            out("INSTALL(for MAKE SELECTABLE) " + ((status) ? "PASSED" : "FAILED"));
        }
    }
  

    /**
     * Command-line form of deletePackage; args[0] is the hex package AID.
     */
    public void delete_Package(String[] args) throws IOException, CardProxyException {
        AppletID aid = new AppletID(Utils.parse(args[0]));
        boolean status = deletePackage(aid, "no-name");
        out("deletePackage(" + aid + ") returns " + status);
    }


    /**
     * Command-line form of deleteAppletInstances for the one instance AID in args[0]; only the AID
     * of the wrapping properties is used.
     */
    public void delete_Applet(String[] args) throws IOException, CardProxyException {
        AppletProperties applet = new AppletProperties("no-name", null, "no-name");
        AppletID aid = new AppletID(Utils.parse(args[0]));
        applet.setAID(aid);
        boolean status = deleteAppletInstances(new AppletProperties[]{applet});
        out("deleteApplet(" + aid + ") returns " + status);
    }


    /**
     * Deletes the package given in args[0] together with its instances.
     */
    public void delete(String[] args) throws IOException, CardProxyException {
        AppletID aid = new AppletID(Utils.parse(args[0]));
        boolean status = deletePackageAndInstances(aid, "no-name");
        out("deletePackageAndInstances(" + aid + ") returns " + status);
    }

    /**
     * Sends SELECT by name straight through sendAPDU, with no status check or GET RESPONSE
     * handling, and it also drops any recorded session when called outside installCAPFile.
     */
    public ResponseAPDU select(String aid) throws CardProxyException {
        final byte[] aid1 = Utils.parse(aid);
        return sendAPDU(new CommandAPDU(JC_CM_CLA, SELECT_INS, SELECT_BY_DF_NAME, (byte) 0x00, aid1, 0x7f));
    }


    /**
     * "java" in any case picks the base CardReader; any other name is loaded as a class in this
     * package, which must extend CardReader and have an accessible no-argument constructor. The
     * new reader replaces the current one through setCad.
     */
    public void setDriver(String driver) throws Exception {
        CardReader cad;
        if (driver.equalsIgnoreCase("java")) {
            cad = new CardReader();
        } else {
            String name = "com.sun.tck.bvtool.etsi.gp." + driver;
            Class<? extends CardReader> clazz = (Class<? extends CardReader>) Class.forName(name);
            cad = clazz.newInstance();
        }
        setCad(cad);
    }

    /**
     * manual run method
     *
     * @param args 0- install aid, 1- command to perform, command arguments
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // args[0] is the installer AID, args[1] a command name, and the rest are that command's
        // arguments.
        if (args.length < 2) {
            System.out.println("Usage: <installer AID> <command> [<cap file>] [config file]");
            return;
        }

        PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out));
        try {
            GPCardService service = new GPCardService();
            // Set before init so that the log line there names the chosen driver class.
            service.setDriver("JPCSC");
   
            // Only the installer AID is passed as configuration; startTest then connects and
            // resets the card before the command runs.
            service.init(new String[]{args[0]}, out, out);
            service.startTest(".", 10);
            String[] methArgs = new String[args.length - 2];
            System.arraycopy(args, 2, methArgs, 0, methArgs.length);
            String command = args[1];
            invoke(service, command, methArgs);
        } finally {
            out.flush();
        }
    }

    /**
     * Looks up a public method of that name taking String[] and calls it. If none exists, a public
     * no-argument method of that name is called instead, such as "reset". Failures thrown by the
     * called method are rethrown unwrapped when they are Exceptions.
     */
    public static Object invoke(Object instance, String name, String[] args) throws Exception {
        try {
            Method meth = instance.getClass().getMethod(name, new Class[]{args.getClass()});
            return meth.invoke(instance, new Object[]{args});
        } catch (InvocationTargetException e) {
            final Throwable t = e.getTargetException();
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw e;
        } catch (NoSuchMethodException e) {
            // fall back to a method without arguments
            Method meth = instance.getClass().getMethod(name);
            return meth.invoke(instance);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Each message is flushed at once, so log lines and card traffic appear in the order they
     * happened.
     */
    public void out(String msg) {
        if (out == null) {
            System.out.println(msg);
        } else {
            out.println(msg);
            out.flush();
        }
    }

}
