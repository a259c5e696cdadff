package com.sun.javacard.cjck.scripts;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.APDU;
import com.sun.javacard.cjck.userinterface.CardProxyException;

/**
 * A one-byte-tag BER TLV inside the bytes of an APDU: offset is where its value starts in the
 * APDU and length is the length of the value.
 */
public class TLV {

    public final int tag;
    public final int offset;
    public final int length;
    private final APDU source;

    public TLV(APDU source, int tag, int offset, int length) {
        this.source = source;
        this.tag = tag;
        this.offset = offset;
        this.length = length;
    }

    /** The byte at index of the value as 0 to 255. */
    public int getData(int index) {
        return source.getBytes()[offset + index] & 0xFF;
    }

    /** Finds the TLV with the tag among the TLVs that fill the value of parent. */
    public static TLV findTLV(int tag, TLV parent, String name) throws CardProxyException {
        return findTLV(tag, parent.source, parent.offset, parent.length, name);
    }

    /** Finds the TLV with the tag among the TLVs in length bytes of source from offset. */
    public static TLV findTLV(int tag, APDU source, int offset, int length, String name)
            throws CardProxyException {
        byte[] data = source.getBytes();
        int end = offset + length;
        while (offset + 1 < end) {
            int current = data[offset++] & 0xFF;
            int size = data[offset++] & 0xFF;
            if ((size & 0x80) != 0) { // long form: the low bits give the number of length bytes
                int count = size & 0x7F;
                size = 0;
                while (count-- > 0 && offset < end) {
                    size = (size << 8) | (data[offset++] & 0xFF);
                }
            }
            if (current == tag && offset + size <= end) {
                return new TLV(source, tag, offset, size);
            }
            offset += size;
        }
        throw new CardProxyException(I18n.getString("tlv.not.found", name, Integer.toHexString(tag)));
    }
}
