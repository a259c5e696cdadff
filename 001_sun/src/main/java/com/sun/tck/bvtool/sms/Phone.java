/*
 * Models an SMS address as a type of number, a numbering plan and digit bytes kept in reading
 * order, 0x12 for digits 1 then 2. The int constructors accept packed or separate codes, falling
 * back to Unknown for codes with no enum entry. encode writes the 0x80-flagged type octet followed
 * by the digits nibble-swapped into wire order, and parseTP_DA reverses this.
 */
package com.sun.tck.bvtool.sms;

import com.sun.tck.bvtool.tlv.Encodable;
import com.sun.tck.bvtool.tlv.EncodingException;
import com.sun.tck.bvtool.tlv.TLVBuffer;
import com.sun.tck.bvtool.tlv.TLVUtils;
import com.sun.tck.me.utils.Utils;

import java.io.Serializable;

public class Phone implements Encodable, Serializable {

    private TON ton;
    private NPI npi;
    private byte[] phone;

    public enum TON implements Code {

        Unknown(0b000),
        InternationalNumber(0b001),
        NationalNumber(0b010),
        NetworkSpecificNumber(0b011),
        SubscriberNumber(0b100),
        AbbreviatedNumber(0b110),
        Reserved(0b111);
        private int code;

        public int getCode() {
            return code;
        }

        private TON(int id) {
            code = id;
        }
    }

    public enum NPI implements Code {

        Unknown(0b0000),
        ISDN_TelephonyNumberingPlan(0b0001),
        DataNumberingPlan(0b0011),
        TelexNumberingPlan(0b0100),
        ServiceCentreNumberingPlan(0b0101),
        ServiceCentreNumberingPlan2(0b0110),
        NationalNumberingPlan(0b1000),
        PrivateNumberingPlan(0b1001),
        ERMES_NumberingPlan(0b1010),
        ReservedForExtension(0b1111);
        private int code;

        public int getCode() {
            return code;
        }

        private NPI(int id) {
            code = id;
        }
    }

    /**
     * Linear scan by code; a code with no matching constant, such as TON 0b101, yields
     * defaultValue instead of an error.
     */
    private static Code find(Code[] values, int code, Code defaultValue) {
        for (Code current : values) {
            if (current.getCode() == code) {
                return current;
            }
        }
        return defaultValue;
    }

    /**
     * Bits 6-4 give the TON and bits 3-0 the NPI, so 0x91 yields InternationalNumber and ISDN. A
     * sign-extended byte works too: (byte) 0x91 is -111, -111 >> 4 is -7, and -7 & 0x7 is still 1.
     */
    public Phone(int TP_ID, byte[] phone) {
        this((TP_ID >> 4) & 0x7, TP_ID & 0xF, phone);
    }

    public Phone(int ton, int npi, byte[] phone) {
        this.ton = (TON) find(TON.values(), ton & 0x7, TON.Unknown);
        this.npi = (NPI) find(NPI.values(), npi & 0xF, NPI.Unknown);
        // A null number becomes an empty array, so encode and toString need no null checks.
        this.phone = phone == null ? new byte[0] : phone;
    }

    public Phone(byte[] phone) {
        this(TON.Unknown, NPI.ISDN_TelephonyNumberingPlan, phone);
    }

    public Phone(TON ton, NPI npi, byte[] phone) {
        this.ton = ton == null ? TON.Unknown : ton;
        this.npi = npi == null ? NPI.Unknown : npi;
        this.phone = phone == null ? new byte[0] : phone;
    }

    /**
     * The length byte counts semi-octets, so 8 reads four bytes after the type byte and 11 reads
     * six, the last one ending in the F filler. Each byte holds two digits swapped, as encode
     * writes them, so 0x21 reads as 0x12.
     */
    public static Phone parseTP_DA(TLVBuffer in) throws EncodingException {
        int length = in.read();
        Phone phone = new Phone((byte) in.read(), in.readArray((length + 1) / 2));
        for (int i = 0; i < phone.phone.length; i++) {
            phone.phone[i] = (byte) SMSParser.swapNibble(phone.phone[i] & 0xFF, 0x10);
        }
        return phone;
    }

    public String toString() {
        return "(type=Phone TON=" + ton + " NPI=" + npi + " phone=" +
                Utils.canonize(phone) + ')';
    }

    public void encodeTP_OA(TLVBuffer out) throws EncodingException {
        // The length counts semi-octets at two per stored byte, so a four-byte number writes 8
        // before the type octet.
        out.write(phone.length * 2);
        encode(out);
    }

    public void encode(TLVBuffer out) {
        // Bit 7 is always set; InternationalNumber with ISDN gives 0x80 | 0x10 | 0x1 = 0x91.
        out.write(0x80 | ((ton.getCode() << 4) & (0x7 << 4)) | (npi.getCode() & 0xF));
        for (int i = 0; i < phone.length; i++) {
            out.write(SMSParser.swapNibble(phone[i] & 0xFF, 0x10));
        }

    }
    public byte[] toBytes(){
        // Sized for the type octet plus digits; unlike encodeTP_OA, no length byte is written.
        TLVBuffer out = new TLVBuffer(phone.length+1);
        encode(out);
        return TLVUtils.toByteArray(out);
    }

    public interface Code extends Serializable {

        int getCode();
    }
}
