package com.sun.tck.bvtool.tlv;

import java.util.Arrays;

/**
 * BER-TLV tags and lengths: a tag whose first byte has its low five bits set goes on while a
 * byte has bit 0x80 set; a length below 0x80 takes one byte, a longer one 0x81 to 0x84 and as
 * many bytes after it.
 */
public class TLVUtils {

    protected TLVUtils() {
    }

    public static boolean isConstructed(long tag) {
        while ((tag & ~0xFFL) != 0) {
            tag >>>= 8;
        }
        return (tag & 0x20) != 0;
    }

    /**
     * Bytes of the whole tag, e.g. 9F 70 gives 0x9F70.
     */
    public static long readTag(TLVBuffer in) throws EncodingException {
        int c = in.read();
        long tag = c;
        if ((c & 0x1F) == 0x1F) {
            do {
                c = in.read();
                tag = (tag << 8) | c;
            } while ((c & 0x80) != 0);
        }
        return tag;
    }

    /**
     * The tag at the position of in, which stays where it is.
     */
    public static long lookupTag(TLVBuffer in) throws EncodingException {
        int pos = in.getPos();
        long tag = readTag(in);
        in.setPosTo(pos);
        return tag;
    }

    /**
     * Reports an indefinite or too long length form and a length past the end of in.
     */
    public static int readLength(TLVBuffer in) throws EncodingException {
        int length = in.read();
        if (length > 0x84 || length == 0x80) {
            throw new EncodingException("Unsupported length form: 0x" + Integer.toHexString(length));
        } else if (length > 0x80) {
            length = (int) in.read(length & 0x7F);
        }
        if (length < 0 || length > in.available()) {
            throw new EncodingException("Length " + length + " exceeds the " + in.available() + " bytes left");
        }
        return length;
    }

    /**
     * Writes length into the slot reserved for it, widening the slot when the length needs more
     * bytes than it holds; the data after it moves along.
     */
    public static void writeLength(TLVBuffer slot, int length) throws EncodingException {
        int size = lengthSize(length);
        slot.reset();
        if (size > slot.available()) {
            slot.expand(size - slot.available());
        }
        if (size > 1) {
            slot.write(0x80 | (size - 1));
        }
        slot.write(length, size > 1 ? size - 1 : 1);
    }

    protected static int lengthSize(int length) {
        return length < 0x80 ? 1 : length <= 0xFF ? 2 : length <= 0xFFFF ? 3 : 4;
    }

    public static TLV parse(TLVPrototypeFactory factory, TLVBuffer in) throws EncodingException {
        TLV tlv;
        try {
            tlv = factory.create(lookupTag(in));
        } catch (EncodingException e) {
            throw e;
        } catch (Exception e) {
            throw new EncodingException("Can not create TLV", e);
        }
        tlv.setFactory(factory);
        tlv.decode(factory, in);
        return tlv;
    }

    public static byte[] encode(Encodable data) throws EncodingException {
        TLVBuffer out = new TLVBuffer(256);
        data.encode(out);
        return toByteArray(out);
    }

    /**
     * The bytes from the start of out to its position.
     */
    public static byte[] toByteArray(TLVBuffer out) {
        return Arrays.copyOfRange(out.getBuffer(), out.start(), out.getPos());
    }

    public static byte[] trim(byte[] data, int length) {
        return Arrays.copyOf(data, length);
    }

    /**
     * The low bytes of value in binary, highest first, e.g. (0x1221, 2, " ") gives
     * "00010010 00100001".
     */
    public static String toBinaryString(long value, int bytes, String separator) {
        StringBuffer out = new StringBuffer();
        for (int i = bytes - 1; i >= 0; i--) {
            String bits = Integer.toBinaryString((int) ((value >> (8 * i)) & 0xFF) | 0x100);
            out.append(bits.substring(1)).append(i > 0 ? separator : "");
        }
        return out.toString();
    }
}
