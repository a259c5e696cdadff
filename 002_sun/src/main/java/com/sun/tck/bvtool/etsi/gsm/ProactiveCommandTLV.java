/*
 * Decodes a proactive SIM command TLV (tag 0xD0) into named child nodes that callers look up by
 * path. The constructor fixes the tag. createChild, the ConstructedTLV hook for nested TLVs, reads
 * one child's tag, length and value. It then picks a case from the tag with its top bit cleared
 * and attaches readable sub-nodes for command details, device identities, an SMS TPDU parsed by
 * SMSParser, an alpha identifier, or numbered items. The static helpers turn command-qualifier and
 * device-identity bytes into text for those sub-nodes.
 */
package com.sun.tck.bvtool.etsi.gsm;

import com.sun.tck.bvtool.sms.SMSParser;
import com.sun.tck.bvtool.tlv.ConstantBundle;
import com.sun.tck.bvtool.etsi.tlv.ConstructedTLV;
import com.sun.tck.bvtool.etsi.tlv.RawTLV;
import com.sun.tck.bvtool.etsi.tlv.TLVBuffer;
import com.sun.tck.bvtool.etsi.tlv.TLVPrototypeFactory;
import com.sun.tck.bvtool.etsi.tlv.TLVUtils;
import com.sun.tck.bvtool.tlv.TreeNode;

public class ProactiveCommandTLV extends ConstructedTLV {
    /**
     * Maps the type-of-command byte of a command-details TLV to its name; createChild uses it for
     * tag 0x01.
     */
    private ConstantBundle details = createDetailsBundle();

    public ProactiveCommandTLV() {
        constants.setAddRequired(true);

        setTagInternal(GSMTags.ProactiveSIMcommandTag, null);
    }

    private ConstantBundle createDetailsBundle() {
        ConstantBundle retVal = new ConstantBundle(false, null);

        retVal.register(0x01, "REFRESH");
        retVal.register(0x02, "MORE TIME");
        retVal.register(0x03, "POLL INTERVAL");
        retVal.register(0x04, "POLLING OFF");
        retVal.register(0x05, "SET UP EVENT LIST");
        retVal.register(0x10, "SET UP CALL");
        retVal.register(0x11, "Reserved for GSM/3G (SEND SS)");
        retVal.register(0x12, "Reserved for GSM/3G (SEND USSD)");
        retVal.register(0x13, "SEND SHORT MESSAGE");
        retVal.register(0x14, "SEND DTMF");
        retVal.register(0x15, "LAUNCH BROWSER");
        retVal.register(0x20, "PLAY TONE");
        retVal.register(0x21, "DISPLAY TEXT");
        retVal.register(0x22, "GET INKEY");
        retVal.register(0x23, "GET INPUT");
        retVal.register(0x24, "SELECT ITEM");
        retVal.register(0x25, "SET UP MENU");
        retVal.register(0x26, "PROVIDE LOCAL INFORMATION");
        retVal.register(0x27, "TIMER MANAGEMENT");
        retVal.register(0x28, "SET UP IDLE MODE TEXT");
        retVal.register(0x30, "PERFORM CARD APDU");
        retVal.register(0x31, "POWER ON CARD");
        retVal.register(0x32, "POWER OFF CARD");
        retVal.register(0x33, "GET READER STATUS");
        retVal.register(0x34, "RUN AT COMMAND");
        retVal.register(0x35, "LANGUAGE NOTIFICATION");

        //BIP
        retVal.register(0x40, "OPEN CHANNEL");
        retVal.register(0x41, "CLOSE CHANNEL");
        retVal.register(0x42, "RECEIVE DATA");
        retVal.register(0x43, "SEND DATA");
        retVal.register(0x44, "GET CHANNEL STATUS");

        retVal.register(0x45, "SERVICE SEARCH");
        retVal.register(0x46, "GET SERVICE INFORMATION");
        retVal.register(0x47, "DECLARE SERVICE");

        // A byte not registered here is passed to find unchanged; how the bundle renders unknown
        // codes is up to ConstantBundle.
        retVal.register(0x81, "End of the proactive session not applicable");

        return retVal;
    }

    /**
     * Numbers item TLVs as item-0, item-1 and so on. It is never reset, so a second decode on the
     * same instance continues from the last number.
     */
    private int itemCount = 0;

    /**
     * Creates the nested child nodes/tlvs from the input.
     *
     * @param tag       tag value of the current (unexpanded) TLV.
     * @param processor the factory used to query any nested objects.
     * @param in        Buffer to read the raw data from.
     * @throws Exception if decoding the value fails.
     * @see com.sun.tck.bvtool.etsi.tlv.ConstructedTLV#createChild
     */
    @Override
    public void createChild(long tag, TLVPrototypeFactory processor, TLVBuffer in) throws Exception {
        // The tag is passed in already, so it is only skipped here. Reading the length and then
        // exactly that many bytes leaves the buffer just past this child.
        TLVUtils.readTag(in);  //drop tag
        int length = TLVUtils.readLength(in);
        byte[] data = in.readArray(length);
        String name = null;

        RawTLV retVal = new RawTLV((byte) tag, data);
        retVal.setFactory(processor);
        retVal.setTag((byte) tag, null);
        // Clearing bit 7 lets a tag and its 0x80-flagged form share a case: 0x81 and 0x01 both
        // reach command details, and 0x82 and 0x02 both reach device identities.
        byte canonical = (byte) (0x7f & tag);
        switch (canonical) {
            // Needs at least three value bytes: number, type and qualifier. Shorter data makes the
            // array index fail. For example, data 01 13 00 gives number 1, "SEND SHORT MESSAGE"
            // and "NAA Initialization and Full File Change Notification".
            case 0x01:
                retVal.add("command-number", new TreeNode.Data("command-number", data[0]));
                retVal.add("type-of-command", new TreeNode.Value("type-of-command", details.find(data[1])));
                retVal.add("command-qualifier", new TreeNode.Value("command-qualifier", getCommandQualifier(data[2])));
                name = "command-details";
                break;
            // The value is two bytes: the source device first, then the destination.
            case 0x02:
                retVal.add("source", new TreeNode.Value("source", getDeviceIdentity(data[0])));
                retVal.add("destination", new TreeNode.Value("destination", getDeviceIdentity(data[1])));
                name = "device-identity";
                break;
            case 0x0B:
                SMSParser.initSMS(retVal, data);
                name = "SMS-TPDU";
                break;
            case 0x05:
                retVal.add("identifier", new TreeNode.Data("identifier=", data));
                name = "alpha-identifier";
                break;
            // Replaces the node built above with a fresh RawTLV, on which neither setFactory nor
            // setTag is called, and gives it the next item number.
            case 0x0f:
                retVal = new RawTLV((byte) tag, data);
                name = "item-" + (itemCount++);
                break;
            // Other tags keep the raw node but are added with a null name.
            default:
                name = null;
                break;
        }
        add(name, retVal);
    }

    /**
     * Masking makes a signed byte unsigned: a byte 0xFF passed as -1 becomes 255 and gives
     * "reserved (FF)". An unlisted value such as 9 gives "Unknown:9".
     */
    public static String getCommandQualifier(int val) {
        switch (val & 0xff) {
            case 0:
                return "NAA Initialization and Full File Change Notification";
            case 1:
                return "File Change Notification";
            case 2:
                return "NAA Initialization and File Change Notification";
            case 3:
                return "NAA Initialization";
            case 4:
                return "UICC Reset";
            case 5:
                return "NAA Application Reset, only applicable for a 3G platform";
            case 6:
                return "NAA Session Reset, only applicable for a 3G platform";
            case 7:
                return "reserver (07)";
            case 255:
                return "reserved (FF)";
        }
            return "Unknown:" + Integer.toHexString(val & 0xff);
    }

    /**
     * The value is masked the same way. Card readers 0x10 to 0x17 and channels 0x21 to 0x27 take
     * their number from the low nibble, so 0x13 gives "Additional Card Reader #3" and 0x25 gives
     * "Channel #5". 0x20 is not listed and falls through to the reserved text.
     */
    public static String getDeviceIdentity(int val) {
        switch (val & 0xff) {
            case 0x01:
                return "Keypad";
            case 0x02:
                return "Display";
            case 0x03:
                return "Earpiece";
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
                return "Additional Card Reader #" + (val & 0xf);
            case 0x21:
            case 0x22:
            case 0x23:
            case 0x24:
            case 0x25:
            case 0x26:
            case 0x27:
                return "Channel #" + (val & 0xf);
            case 0x81:
                return "UICC";
            case 0x82:
                return "terminal";
            case 0x83:
                return "network";
        }

        return "Reserver: 0x" + Integer.toHexString(val & 0xff);
    }
}
