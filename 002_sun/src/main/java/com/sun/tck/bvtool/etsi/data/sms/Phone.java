/*
 * Represents an SMS address as a type of number, a numbering plan and packed digit bytes, and
 * converts it to and from the TP address field layout. Constructors accept either a combined
 * type-of-address byte, separate numeric codes or enum values, and each maps unknown or null
 * inputs to defaults. parseTP_DA and encode are inverses: both swap each byte's nibbles, so the
 * stored digits stay in natural order.
 */
package com.sun.tck.bvtool.etsi.data.sms;

import com.sun.tck.bvtool.etsi.tlv.Encodable;
import com.sun.tck.bvtool.etsi.tlv.EncodingException;
import com.sun.tck.bvtool.etsi.tlv.TLVBuffer;
import com.sun.tck.bvtool.etsi.tlv.TLVUtils;
import com.sun.tck.bvtool.sms.SMSParser;
import com.sun.tck.me.utils.Utils;

import java.io.Serializable;

public class Phone implements Encodable, Serializable {

    public enum TON implements Code {
        Unknown(0),
        InternationalNumber(1),
        NationalNumber(2),
        NetworkSpecificNumber(3),
        SubscriberNumber(4),
        AbbreviatedNumber(6),
        Reserved(7);
        private int code;
        public int getCode() {
            return code;
        }
        private TON(int id) {
            code = id;
        }
    };
    
    public enum NPI implements Code {
        Unknown(0),
        ISDN_TelephonyNumberingPlan(1),
        DataNumberingPlan(3),
        TelexNumberingPlan(4),
        ServiceCentreNumberingPlan(5),
        ServiceCentreNumberingPlan2(6),
        NationalNumberingPlan(8),
        PrivateNumberingPlan(9),
        ERMES_NumberingPlan(10),
        ReservedForExtension(15);
        private int code;
        public int getCode() {
            return code;
        }
        private NPI(int id) {
            code = id;
        }
    } 
    
    public static interface Code extends Serializable {        
        int getCode();
    }
    
    /**
     * Scans linearly and returns def when no constant matches; for example, TON code 5 has no
     * constant and becomes Unknown.
     */
    private static Code find(Code[] values, int code, Code def) {
        for (Code current: values) {
            if (current.getCode() == code)
                return current;
        }
        return def;
    }
   
    private TON ton;

    private NPI npi;
    private byte[] phone;

    /**
     * Splits a type-of-address byte into bits 4-6 for TON and bits 0-3 for NPI; for example, 0x91
     * gives 1 (InternationalNumber) and 1 (ISDN).
     */
    public Phone(int TP_ID, byte[] phone)
    {
        this(TP_ID >> 4 & 7, TP_ID  & 0xF, phone);
    }
    
    public Phone(int ton, int npi, byte[] phone) {
        this.ton = (TON) find(TON.values(), ton & 7, TON.Unknown);
        this.npi = (NPI) find(NPI.values(), npi & 0xF, NPI.Unknown);
        // A null digit array becomes an empty one, so encode and toBytes can rely on phone being
        // non-null.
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
    
    public static Phone parseTP_DA(TLVBuffer in) throws EncodingException {
        // The length byte counts digits, two per byte (an odd count ends in the F filler), and each
        // byte holds its two digits swapped.
        int length = in.read();
        // Reads (length + 1) / 2 digit bytes; for example, 11 digits read 6 bytes.
        Phone phone = new Phone((byte)in.read(), in.readArray((length + 1) / 2));
        for (int i = 0; i < phone.phone.length; i++)
            phone.phone[i] = (byte) SMSParser.swapNibble(phone.phone[i] & 0xFF, 16);
        return phone;
    }
    
    public String toString() {
        return "(type=Phone TON=" + ton + " NPI=" + npi + " phone=" + Utils.canonize(phone) + ')';
    }
    
    /**
     * The digit count is written as twice the stored byte count; for example, 6 bytes give 12.
     */
    public void encodeTP_OA(TLVBuffer out) throws EncodingException {
        out.write(phone.length * 2);
        encode(out);
    }
    
    public void encode(TLVBuffer out) {
        // Bit 7 is always set, with TON masked into bits 4-6 and NPI into bits 0-3.
        out.write(0x80 | ton.getCode() << 4 & 0x70 | npi.getCode() & 0xF);
        for (int i = 0; i < phone.length; i++)
            out.write(SMSParser.swapNibble(phone[i] & 0xFF, 16));
    }

    public byte[] toBytes() {
        // Sized for the header byte plus the digits, then trimmed to the written position.
        TLVBuffer out = new TLVBuffer(phone.length + 1);
        encode(out);
        byte[] retVal = out.getBuffer();
        return TLVUtils.trim(retVal, out.getPos());
    }
}
