/*
 * Drives a card over the SMS-PP download path. Command APDUs are wrapped in SMS envelopes and sent
 * through the GP card service. The proactive command the card raises is fetched, answered with a
 * terminal response, and its response header decides whether to resend. sendSMS first ensures a
 * TERMINAL PROFILE was accepted, which is tracked by the Card's isInitalized flag that powerReset
 * clears. It then repeats sendSingleSMS and process until the header status is 0. Between attempts
 * process adjusts counter, key version or security level on the shared Card object, so setCard
 * must be called before sendSMS.
 */
package com.sun.tck.bvtool.etsi.gsm;

import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.DeploymentException;
import com.sun.javacard.cjck.userinterface.FatalException;
import com.sun.javacard.cjck.userinterface.OutOfMemoryOnCardException;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.tck.bvtool.etsi.data.ResponseHeader;
import com.sun.tck.bvtool.etsi.data.sms.SMS_PP_TLV;
import com.sun.tck.bvtool.etsi.gp.GPCardService;
import com.sun.tck.bvtool.tlv.ConstantBundle;
import com.sun.tck.bvtool.etsi.tlv.Encodable;
import com.sun.tck.bvtool.etsi.tlv.EncodingException;
import com.sun.tck.bvtool.etsi.tlv.RawTLV;
import com.sun.tck.bvtool.etsi.tlv.TLVBuffer;
import com.sun.tck.bvtool.etsi.tlv.TLVPrototypeFactory;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.me.utils.User;
import com.sun.tck.me.utils.Utils;

import java.util.List;

/*
    Supports all operations with a card through SMS channel.
*/
public class SMSChannel {
    private static final byte ZERO = 0;
    /**
     * Paths into the decoded proactive command where the SMS TPDU parser leaves the response APDU
     * list and the response header.
     */
    public static final String RESPONSE_APDU_PATH = "SMS-TPDU/response/response-apdus"; 
    public static final String RESPONSE_HEADER = "SMS-TPDU/response/command-header";
    /**
     * The status checkInitialization requires from the terminal profile step.
     */
    public static final int SW_OK = 0x9000;
    private GPCardService service;
    private Card card;
    private User user = new User(User.NOT_INTERACTIVE);

    public SMSChannel(GPCardService service) {
        this.service = service;
    }

    public void setUser(User.UserConfirmation confirm) {
        // A null confirmation falls back to non-interactive. The card, if already set, gets the
        // new user at once; otherwise setCard hands it over later.
        confirm = confirm == null ? User.NOT_INTERACTIVE : confirm;
         user = new User(confirm);
         if (card != null) {
             card.setUser(user);
         }
    }


    public void setCard(Card card) {
        this.card = card;
        card.  setUser(user);
    }

    /**
     * Sends initialization commands for the proactive "terminal capability" profile.
     * @return the last response status, should be '9000'.
     * @throws Exception is thrown on any error result.
     */
    public ResponseAPDU initCard() throws Exception {//todo: check for the status codes
        user.log("TERMINAL PROFILE");
        // TERMINAL PROFILE uses CLA 0x80 and INS 0x10, with the profile bytes given as a hex
        // string.
        CommandAPDU apdu= new CommandAPDU((byte) 0x80, (byte) 0x10, (byte) 0x00,
                (byte) 0x00, Utils.parse("130180020000000000"), 0);
            ResponseAPDU answer = service.sendAPDU(apdu);
            // A 91xx status means a proactive command of xx bytes is pending. The cast to byte
            // keeps only that low byte as the FETCH Le, so status 0x910F fetches 0x0F bytes. The
            // fetched command is acknowledged, and the acknowledgement's status is returned
            // instead of the profile's.
            if (isProactiveCommand(answer)) {
                int sw = answer.sw();
                answer = service.sendAPDU(new CommandAPDU(new byte[]{(byte) 0x80, (byte) 0x12, 0x00, 0x00, (byte) sw}));
                ProactiveCommandTLV tlv = new ProactiveCommandTLV();
                tlv.decode(service.getFactory(), new TLVBuffer(answer.getResponseData()));
                return service.sendAPDU(createTerminalResponseOK(tlv));
            }
        return answer;
    }

    /**
     * Sends the APDUs to the card in SMSs, resending them until the card acknowledges.
     *
     * @param apdus the commands to send
     * @return the response APDUs returned by the card
     */
    public List<ResponseAPDU> sendSMS(final CommandAPDU... apdus) throws Exception {
        // Sends TERMINAL PROFILE once per card and throws if its status is not 9000.
        checkInitialization(card);

        ProactiveCommandTLV tlv;
        // Each pass rebuilds and resends the full set of APDUs as new SMSs, using the card state
        // process has just changed. Before each retry the card info is logged and the user is
        // asked to confirm.
        while (!process(tlv = sendSingleSMS(apdus))) {
            card.logCardInfo();
            user.checkYes("Resending TLV: Continue?");
        }

        // An unchecked cast of whatever the SMS parser stored at the response path.
        return (List<ResponseAPDU>) tlv.get(RESPONSE_APDU_PATH);
    }

    /**
     * Gives header status codes readable names from the ResponseHeader constants; it is used only
     * for the log line in process.
     */
    private ConstantBundle responseCodes = new ConstantBundle(false, ResponseHeader.class);

    /**
     * Used by tests to imitate backing down and not keeping the same SHD sequence.
     * //todo: rename s restart?
     */
    public void powerReset() {
        // With the flag cleared, the next sendSMS sends TERMINAL PROFILE again before any SMS.
        if (card != null) {
            card.isInitalized = false;
        }
    }

    /**
     *
     * @param tlv
     * @return true if the card acknowledged the SMS, false if it has to be resent
     */
    private boolean process(ProactiveCommandTLV tlv) throws CardProxyException {
        ResponseHeader header = (ResponseHeader) tlv.get(RESPONSE_HEADER);
        if (header == null) {
            throw new DeploymentException("Can not find Response Header");
        }
        user.log("Response-Code:"+ responseCodes.find(header.status()));
        // Status 0 is the only success. Statuses 7 and 9 throw after confirming the counter.
        // Statuses 1, 2, 3, 4, 5, 6, 8 and 10 change card state or wait, then return false so the
        // SMS is resent. Any other value throws.
        switch (header.status()) {
            case 0:
                card.confirmCounter();
                return true;
            case 1:
            case 4:
            case 5:
            case 6:
            {
                card.changeKeyVersion();
                break;
            }
            case 2:
                card.increaseCounter();
                break;
            case 3:
                card.decreaseCounter();
                break;
            case 7:
                card.confirmCounter();                
                throw new OutOfMemoryOnCardException();
            case 8:
                card.confirmCounter();
                // Waits two seconds and then resends.
                sleep();
                break;
            case 9:
                card.confirmCounter();
                throw new FatalException(FatalException.Scope.Card, "TAR is not supported");
            case 10:
                card.increaseSecurityLevel();
                break;
            default:
                throw new DeploymentException("Unknown status:" + header.status());
        }
        return false;
    }
    /**
     * Serves only as the lock for the timed wait in sleep.
     */
    private Object monitor = new Object();

    
    /**
     * Waits up to 2000 ms. An interrupt is caught and ignored, so the wait just ends early.
     */
    private void sleep() {
        try {
            synchronized (monitor) {
                monitor.wait(2000);
            }
        } catch (InterruptedException e) {
        }

    }

    /**
     * Unlike initCard, which decodes with the service's factory, this builds a TLVPrototypeFactory
     * from the card. The terminal response is always sent before the command is returned, and its
     * status is not checked.
     */
    private ProactiveCommandTLV fetch(Card card, int le) throws CardProxyException, EncodingException {
        user.log("FETCH PROACTIVE COMMAND");
        ResponseAPDU answer = service.sendAPDU(new CommandAPDU(new byte[]{(byte) 0x80, (byte) 0x12, 0x00, 0x00, (byte) le}));
        ProactiveCommandTLV tlv = new ProactiveCommandTLV();
        byte data[] = answer.getResponseData();
        log("GET SMS RESPONSE:"+ Utils.canonize(data));
        tlv.decode(new TLVPrototypeFactory(card),new TLVBuffer(data));
        log("TERMINAL RESPONSE OK");
        service.sendAPDU(createTerminalResponseOK(tlv));
        return tlv;
    }

    private ProactiveCommandTLV sendSingleSMS(CommandAPDU... apdus) throws CardProxyException {
        try {
            int counter = card.getCounter();
            card.logCardInfo();
            // A counter above 0x1000 (4096) needs the user's confirmation before sending.
            if (counter > 0x1000) {
                user.checkYes("!!!WARNING: Counter is too high. It might block the card prematurely. Are you sure?");
                 //todo give possibility to abort
            }

            final int length = 104;
            List<SMS_PP_TLV> smsList = SMS_PP_TLV.create(card, length, apdus);
            for (SMS_PP_TLV sms : smsList) {
                user.log("SEND SMS: "+sms.getShortDescription()); 
                // Each SMS goes in an ENVELOPE command (CLA 0x80, INS 0xC2).
                ResponseAPDU answer = service.sendAPDU(new CommandAPDU((byte) 0x80, (byte) 0xC2, (byte) 0x00,
                        (byte) 0x00, sms.toByteArray(), (byte) 0x00));

                // The first 91xx answer ends the loop, and any SMSs still left in the list are not
                // sent.
                if (isProactiveCommand(answer)) {
                    return fetch(card, answer.sw() & 0xff);
                }
            }
        } catch (EncodingException e) {
            throw new DeploymentException("Can not create or parse TLV", e);
        }
        // Reached when no envelope answer was 91xx, including when the list is empty.
        throw new DeploymentException("there is no expected proactive command");
    }

    /**
     * The flag is set only after a 9000 answer, so a failed profile is tried again on the next
     * sendSMS.
     */
    private void checkInitialization(Card card) throws Exception {
        if (card.isInitalized) {
            return;
        }
        ResponseAPDU apdu = initCard();   //OK
        check(apdu, SW_OK);
        card.isInitalized = true;
    }

    /**
     * The mask is applied to the status word but not to expected, so expected must already be zero
     * in the masked-out bits. For example, sw 0x6A82 with mask 0xFF00 matches 0x6A00.
     */
    private static boolean compare(ResponseAPDU apdu, int expected, int mask) {
        int sw =  apdu.sw();
        return (sw & mask & 0xffff) == (expected & 0xffff);
    }

    /**
     * Requires an exact match on all 16 bits.
     */
    private static void check(ResponseAPDU apdu, int expected) throws EncodingException {
        check(apdu, expected, 0xffff);
    }

    private static void check(ResponseAPDU apdu, int expected, int mask) throws EncodingException {
        if (! compare(apdu, expected, mask)) {
            throw new EncodingException("Incorrect sw:0x" + Integer.toHexString(apdu.sw()));
        }
    }

    /**
     * Only the high byte is tested: 0x9120 gives true, 0x9000 gives false.
     */
    private static boolean isProactiveCommand(ResponseAPDU answer) {
        return 0x9100 == (0xff00 & answer.sw());
    }

    /**
     * Echoes the fetched command's command-details TLV, which must be present and Encodable. Then
     * come device identities (tag 0x82, length 2, terminal 0x82 to UICC 0x81) and a result TLV
     * with tag 0x83.
     */
    private static CommandAPDU createTerminalResponseOK(ProactiveCommandTLV command) throws EncodingException {
        TLVBuffer data = new TLVBuffer(256);
        ((Encodable) command.get("command-details")).encode(data);
        //todo: Replace with descirption and comparison
        // device identities: terminal -> UICC
        data.write(0x82028281L, 4);
        (new RawTLV((byte)0x83, "00")).encode(data);
        // Copies only the bytes written, not the whole 256-byte buffer.
        byte[] bytes = new byte[data.getPos()];
        System.arraycopy(data.getBuffer(), 0, bytes, 0, bytes.length );
        return new CommandAPDU((byte) 0x80, (byte) 0x14, (byte) 0x00, (byte) 0x00, bytes,
                (byte) 0x00);
    }

    /**
     * Writes straight to the service's output stream rather than through the user's log.
     */
    private void log (Object msg) {
        service.out.println(msg);
    }
}
