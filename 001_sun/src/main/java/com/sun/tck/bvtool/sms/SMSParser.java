/*
 * Parses a raw SMS TPDU into named children of a tree node, choosing the layout from the message
 * type bits of the first byte. A submit message is read field by field, and its user data header
 * decides whether the rest is decoded as one response packet or kept as raw bytes. swapNibble
 * converts between packed-digit and numeric forms for these parsers and for the SMS encoders.
 */
package com.sun.tck.bvtool.sms;

import com.sun.tck.bvtool.securedpacket.ResponsePacket;
import com.sun.tck.bvtool.tlv.EncodingException;
import com.sun.tck.bvtool.tlv.TLV;
import com.sun.tck.bvtool.tlv.TLVBuffer;
import com.sun.tck.bvtool.tlv.TreeNode;
import com.sun.tck.bvtool.tlv.TreeNodeImpl;

public class SMSParser {

    public static Object parseValidityPeriod(int header, TLVBuffer in) throws EncodingException {
        // Bits 4-3 of the first octet pick the format: 0x11 gives 2 and reads one byte, 0x19 gives
        // 3 and reads seven bytes; the value comes back as a hex string, not decoded.
        final int type = (header >> 3) & 0x3;
        switch (type) {
            case 0: // Field is not present
                return null;
            case 2: { // Integer, representing (VP + 1) x 5 minutes
                return Integer.toHexString(in.read() & 0xFF);
            }
            case 1: // Reserved
            case 3: { // A semi-octet representation of the time
                return Long.toHexString(in.read(7));
            }
            default:
                return null;
        }
    }

    public static void initSMS(TreeNodeImpl parent, byte[] data) throws EncodingException {
        TLVBuffer buff = new TLVBuffer(data);
        // The first byte is peeked from the array, not consumed, so each parser reads the header
        // again from position 0; an empty array fails here with ArrayIndexOutOfBoundsException.
        int header = 0xFF & data[0];
        final int TP_MTI = header & 0x3;
        switch (TP_MTI) {
            case 0: //SMS Deliver Report
                parse_SMS_Deliver_Report(parent, buff);
                break;
            case 1: //SMS Submit
                parse_SMS_Submit(parent, buff);
                break;
            case 2: //SMS Command
                parse_SMS_Command(parent, buff);
                break;
            default:
                throw new EncodingException("Unknown type: " + TP_MTI);
        }
    }

    private static void parse_SMS_Deliver_Report(TreeNodeImpl parent, TLVBuffer data) throws EncodingException {
        parent.add("header", new TreeNode.Data("header", data.read()));
    }

    private static void parse_SMS_Command(TreeNodeImpl parent, TLVBuffer data) {
    }

    private static void parse_SMS_Submit(TreeNodeImpl parent, TLVBuffer data) throws EncodingException {
        int header = data.read();
        parent.addByte("header", header);
        parent.addByte("TP-MR", data.read());
        parent.add("TP-DA", new TreeNode.Value("TP-DA", Phone.parseTP_DA(data)));
        parent.addByte("TP-PID", data.read());
        parent.addByte("TP-DCS", data.read());
        Object tpVp = parseValidityPeriod(header, data);
        if (tpVp != null) {
            parent.add("TP-VP", new TreeNode.Value("TP-VP", tpVp));
        }
        int length = data.read();
        UDLHeader udlHeader = new UDLHeader();
        udlHeader.decode(data);
        parent.add("UDL-HEADER", udlHeader);
        if (udlHeader.type() == UDLHeader.Type.SINGLE) {
            parent.add("response", decodeResponse(parent, data));
        } else {
            // TP-UDL counts the user data header too, so a HEADER-type part with UDL 50 leaves 50
            // - 8 = 42 raw bytes.
            byte[] respData = data.readArray(length - udlHeader.type().length);
            parent.add("response", new TreeNode.Data("response", respData));
        }
    }

    /**
     * The response packet is decoded by the TLV layer of parent: tlv or etsi.tlv.
     */
    private static TreeNode decodeResponse(TreeNodeImpl parent, TLVBuffer data) throws EncodingException {
        if (parent instanceof TLV) {
            ResponsePacket pack = new ResponsePacket(true);
            pack.decode(((TLV) parent).getFactory(), data);
            return pack;
        }
        com.sun.tck.bvtool.etsi.data.ResponsePacket pack = new com.sun.tck.bvtool.etsi.data.ResponsePacket(true);
        try {
            // The etsi path copies every remaining byte into its own buffer, consuming data, and
            // its EncodingException is translated while keeping message and cause.
            pack.decode(((com.sun.tck.bvtool.etsi.tlv.TLV) parent).getFactory(),
                    new com.sun.tck.bvtool.etsi.tlv.TLVBuffer(data.readArray(data.available())));
        } catch (com.sun.tck.bvtool.etsi.tlv.EncodingException e) {
            throw new EncodingException(e.getMessage(), e);
        }
        return pack;
    }

    public static int swapNibble(int value, int inBase) {
        return swapNibble(value, inBase, 0x10);
    }

    public static int swapNibble(int value, int inBase, int outBase) {
        // Reduces value to two digits in inBase, then puts the low digit first in outBase:
        // swapNibble(0x21, 0x10) is 0x12, swapNibble(25, 10) is 0x52, and swapNibble(0x52, 0x10,
        // 10) is 25.
        value = value % (inBase * inBase);
        return ((value % inBase) * outBase + value / inBase);
    }
}
