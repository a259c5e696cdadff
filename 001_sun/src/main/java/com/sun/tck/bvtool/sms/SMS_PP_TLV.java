/*
 * Builds SMS-PP envelope TLVs with tag 0xD1 that carry an encoded command packet to a card. create
 * encodes the packet once and, when it exceeds the given length, splits it into numbered parts
 * that share one reference number. Each envelope gets the card's phone numbers and then, through
 * init, three children in order: fixed device identities, the address, and a TPDU holding
 * originating address, protocol and coding bytes, timestamp and user data with its header.
 */
package com.sun.tck.bvtool.sms;

import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.tck.bvtool.securedpacket.CompactApduPacket;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.bvtool.tlv.ConstructedTLV;
import com.sun.tck.bvtool.tlv.Encodable;
import com.sun.tck.bvtool.tlv.EncodingException;
import com.sun.tck.bvtool.tlv.RawTLV;
import com.sun.tck.bvtool.tlv.TLV;
import com.sun.tck.bvtool.tlv.TLVBuffer;
import com.sun.tck.bvtool.tlv.TLVUtils;
import com.sun.tck.bvtool.tlv.TreeNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

public class SMS_PP_TLV extends ConstructedTLV {

    private Phone phone = new Phone(new byte[]{0x12, 0x34, 0x56, 0x78});
    private Phone serviceCenterPhone = new Phone(new byte[]{0x11, 0x33, 0x55, 0x77});
    private Encodable packet;
    private Date date;
    private UDLHeader header;

    public TLV createDeviceIdentities() {
        return new RawTLV((byte) 0x82, new byte[]{(byte) 0x83, (byte) 0x81});
    }
    /**
     * Collects a readable copy of the TPDU fields as they are written.
     */
    StringBuffer tpduString = new StringBuffer("    TPDU={\n");

    private TLV createTPDU() throws EncodingException {
        TLVBuffer out = new TLVBuffer(256);
        // Encode TP-MTI
        out.write(0b01000000);
        tpduString.append("        header=0x40\n");
        serviceCenterPhone.encodeTP_OA(out);
        encodeTP_PID(out);
        encodeTP_DCS(out);
        encodeTP_SCTS(out, date);
        encodeTP_UD_as_LV(out);
        byte[] data = TLVUtils.toByteArray(out);
        return new RawTLV((byte) 0x8B, data);
    }

    private void encodeTP_PID(TLVBuffer out) {
        tpduString.append("        TP_PID=0x7F\n");
        out.write(0x7F);
    }

    private void encodeTP_DCS(TLVBuffer out) {
        tpduString.append("        TP_DCS=0xF6\n");
        out.write(0xF6);
    }

    private void encodeTP_SCTS(TLVBuffer out, Date current) {
        current = current == null ? new Date() : current;
        Calendar cal = Calendar.getInstance();
        cal.setTime(current);
        // All octet numbers are encoded as semi-octets.
        // The digits are swapped to be in the right order.
        out.write(SMSParser.swapNibble(cal.get(Calendar.YEAR) % 100, 10)); // Year
        // Calendar months start at 0, hence the + 1; each field is packed as swapped decimal
        // digits, so a minute of 25 is written 0x52.
        out.write(SMSParser.swapNibble(cal.get(Calendar.MONTH) + 1, 10)); // Month
        out.write(SMSParser.swapNibble(cal.get(Calendar.DATE), 10)); // Day
        out.write(SMSParser.swapNibble(cal.get(Calendar.HOUR_OF_DAY), 10)); // Hour
        out.write(SMSParser.swapNibble(cal.get(Calendar.MINUTE), 10)); // Minute
        out.write(SMSParser.swapNibble(cal.get(Calendar.SECOND), 10)); // Second
        // Time Zone
        // Time Zone is encoded in quarter of an hour increments in a semi-octet
        // bit 0x08 of the octet indicates +/-
        int timezone = cal.getTimeZone().getOffset(current.getTime());
        // Convert into 15 minute increments
        timezone /= (1000 * 60 * 15);
        // The offset is truncated to whole quarter hours: +2h is 8 and written 0x80, while -5h is
        // -20, written as swapNibble(20, 10) = 0x02 with the sign bit giving 0x0A.
        if (timezone < 0) {
            out.write((SMSParser.swapNibble(-timezone, 10)) | 0x8);
        } else {
            out.write(SMSParser.swapNibble(timezone, 10));
        }
        tpduString.append("        TP_SCTS=").append(current).append('\n');
    }

    private static Date decodeTP_SCTS(TLVBuffer in) throws EncodingException {
        Calendar cal = Calendar.getInstance();
        // Reverses the packing with swapNibble(x, 0x10, 10), so 0x52 becomes 25; two-digit years
        // are placed in 2000-2099.
        cal.set(Calendar.YEAR, SMSParser.swapNibble(in.read(), 0x10, 10) + 2000);
        // Month is zero based
        cal.set(Calendar.MONTH, SMSParser.swapNibble(in.read(), 0x10, 10) - 1);
        cal.set(Calendar.DATE, SMSParser.swapNibble(in.read(), 0x10, 10));
        cal.set(Calendar.HOUR_OF_DAY, SMSParser.swapNibble(in.read(), 0x10, 10));
        cal.set(Calendar.MINUTE, SMSParser.swapNibble(in.read(), 0x10, 10));
        cal.set(Calendar.SECOND, SMSParser.swapNibble(in.read(), 0x10, 10));
        int tmz = in.read();
        int sign = (tmz & 0x08) != 0 ? -1 : 1;
        // The sign bit is cleared before the digits are unpacked, so 0x0A gives 20 quarters,
        // negated to -20 or -5h.
        tmz = SMSParser.swapNibble(tmz & 0xF7, 0x10, 10);
        tmz *= sign;
        cal.setTimeZone(new SimpleTimeZone(tmz * 15 * 60 * 1000, "RawOffset"));
        return cal.getTime();
    }

    private void encodeUDHL(TLVBuffer out) {
        header.encode(out);
    }

    private void encodeTP_UD_as_LV(TLVBuffer out) throws EncodingException {
        // A one-byte slot is reserved for TP-UDL and filled after the header and packet are
        // written; it counts the bytes after the slot, so a 3-byte SINGLE header plus 100 data
        // bytes gives 103.
        TLVBuffer TP_UDL = out.createChild(1);
        encodeUDHL(out);
        packet.encode(out);
        TP_UDL.write(out.getPos() - TP_UDL.end());
    }

    /**
     * Reads phone and serviceCenterPhone, so create sets both from the card before calling it;
     * children are added in this order.
     */
    private void init() throws EncodingException {
        addIfNonNull("device-identities", createDeviceIdentities());
        addIfNonNull("address", createAddress());
        addIfNonNull("tpdu", createTPDU());
    }

    private TLV createAddress() {
        // Tag 134 is 0x86; the value is the type octet and swapped digits, without the length byte
        // the TPDU address carries.
        return new RawTLV((byte) 134, phone.toBytes());
    }

    public void addIfNonNull(String name, TLV tlv) {
        if (tlv != null) {
            add(name, tlv);
        }
    }

    private SMS_PP_TLV() throws Exception {
        setTag((byte) 0xD1, null);
    }

    private SMS_PP_TLV(UDLHeader header, Encodable packet) throws EncodingException {
        setTag((byte) 0xD1, null);
        this.packet = packet;
        this.header = header;
    }

    private static int refCount = 0;

    /**
     * Synchronized so concurrent splits get distinct numbers; the byte cast wraps, so the 256th
     * call yields 0 again.
     */
    private static synchronized byte createReferenceNumber() {
        return (byte) ++refCount;
    }

    public static List<SMS_PP_TLV> create(Card card, int length, CommandAPDU... apdus) throws EncodingException {
    	CompactApduPacket packet = new CompactApduPacket(apdus);
        // init passes the card to the packet and its header before encoding.
        packet.init(card);
        return create(card, length, packet);
    }

    public static List<SMS_PP_TLV> create(Card card, int length, Encodable packet) throws EncodingException {
        byte[] data = TLVUtils.encode(packet);
        if (data.length <= length) {
            SMS_PP_TLV sms = new SMS_PP_TLV(new UDLHeader(), new TreeNode.Data("compact-apdu", data));
            sms.phone = card.getPhone();
            sms.serviceCenterPhone = card.getServiceCenterPhone();
            sms.init();
            return Collections.singletonList(sms);
        } else {
            List<SMS_PP_TLV> retVal = new ArrayList<SMS_PP_TLV>();
            // Ceiling division: 250 bytes with length 100 gives 2 + 1 = 3 parts of 100, 100 and 50
            // bytes, numbered 1 to 3 under one reference number, so only part 1 gets a HEADER-type
            // header.
            int count = (data.length / length);
            count += data.length % length > 0 ? 1 : 0;
            int refNumber = createReferenceNumber();
            for (int i = 0; i < count; i++) {
                int offset = i * length;
                int toDo = Math.min(data.length - offset, length);
                TreeNode.Data part = new TreeNode.Data("data-" + i, data, offset, toDo);
                UDLHeader header = new UDLHeader((byte) refNumber, (byte) count, (byte) (i + 1));
                SMS_PP_TLV sms = new SMS_PP_TLV(header, part);
                sms.phone = card.getPhone();
                sms.serviceCenterPhone = card.getServiceCenterPhone();
                sms.init();
                retVal.add(sms);
            }
            return retVal;
        }
    }

    public String getShortDescription() {
        return header.toString();
    }
}
