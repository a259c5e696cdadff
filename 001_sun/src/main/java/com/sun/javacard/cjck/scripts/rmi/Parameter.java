/*
 * Wraps RMI values for a test script as encoded byte arrays. Scalars are big-endian, and arrays
 * are a one-byte count followed by fixed-size elements, with a lone 0xff byte standing for a null
 * array. Each subclass sets its display name from I18n and fills bytes in its constructor, and
 * getValue decodes those bytes back. parseReturnData picks the subclass for an expected return
 * type code and then swaps in the response bytes, so a later getValue decodes card data.
 * checkLength guards array decoding against a count that disagrees with the byte length.
 */
package com.sun.javacard.cjck.scripts.rmi;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.scripts.RMIScript;
import com.sun.javacard.cjck.scripts.ScriptFailException;
import com.sun.javacard.cjck.userinterface.CardProxyException;

/**
 * Baseclass for RMI parameter objects.
 */
public class Parameter {

    /**
     * The encoded value. Each constructor sets it, and parseReturnData overwrites it with the
     * response array as received.
     */
    protected byte[] bytes;

    /** type of the parameter to be displayed in the script */
    protected String name;

    /**
     * created by one of the public methods
     */
    protected Parameter() {
    }

    /**
     * accepts four bytes in big endian format and creates an int value from
     * them
     * */
    public static int makeInt(byte b3, byte b2, byte b1, byte b0) {
        // Each shifted byte is masked so that sign extension of a negative byte cannot spill into
        // higher bits. For example, without the mask (byte)0x80 would become 0xffffff80 and swamp
        // the other bytes; with it, makeInt(0,0,0x12,(byte)0x80) gives 0x1280.
        return ((b3 << 24) & 0xff000000) | ((b2 << 16) & 0x00ff0000)
        | ((b1 << 8) & 0x0000ff00) | (b0 & 0x000000ff);
    }

    /**
     * factory for creating parameter objects starting from bytearrays returned
     * by the response and the expected parametertype as declared in the
     * setreturn command in the script
     * */
    public static Parameter parseReturnData(byte[] data, int expected_type)
    throws ResponseException, CardProxyException {

        Parameter retVal = null;

        // Type 1 is handled before anything else: it demands a null or empty response, checked via
        // RMIScript.check, and yields a Void.
        if (expected_type == 1) { // void
            RMIScript.check(data == null || data.length == 0,
                    I18n.getString("void.should.return.zero"));//$NON-NLS-1$
            return new Void();
        }

        // Type codes whose high nibble is 1 (18 to 21 reach the switch) treat a single 0xff byte
        // as a wrong null encoding and fail the script. The two-byte 0xff 0xff response returns a
        // Null at once, without going through the switch.
        if ((expected_type & 0xf0) == 0x10) { // object or array
            if (data.length == 1 && data[0] == (byte) 0xff) {
                throw new ScriptFailException(
                        I18n.getString("correct.remote.null.ref.should.be.used"));//$NON-NLS-1$
            }
            else if (data.length == 2 && data[0] == (byte) 0xff && data[1] == (byte) 0xff)
                return new Null();
        }

        // Example: expected_type 5 builds an Int, and 18 (0x12) builds a BooleanArray. Any other
        // code, including 0x10 and 0x11, reaches the default branch and fails the script.
        switch (expected_type) {
        case 2:
            // The constructor arguments are placeholders; the assignment after the switch
            // overwrites bytes with the response data.
            retVal = new Boolean(false);
            break;
        case 3:
            retVal = new Byte((byte) 0);
            break;
        case 4:
            retVal = new Short((short) 0);
            break;
        case 5:
            retVal = new Int(0);
            break;
        case 18:
            retVal = new BooleanArray(null);
            break;
        case 19:
            retVal = new ByteArray(null);
            break;
        case 20:
            retVal = new ShortArray(null);
            break;
        case 21:
            retVal = new IntArray(null);
            break;
        default:
            throw new ScriptFailException("unsupported return type: " //$NON-NLS-1$
                    + expected_type);
        }

        // The response is stored without any length check, so array types are validated only
        // later, by checkLength inside getValue.
        retVal.bytes = data;
        return retVal;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /** string displayed in the script */
    public String getType() {
        return name;
    }

    /**
     * Only Null and the array classes derived from it override this.
     */
    public boolean isNull() {
        return false;
    }

    /**
     * class for return value indicating void return (no return value expected)
     */
    public static class Void extends Parameter {

        public Void() {
            name = I18n.getString("void.parameter"); //$NON-NLS-1$
            bytes = new byte[0];
        }
    }

    public static class Raw extends Parameter {

        public Raw(byte[] data) {
            name = I18n.getString("raw.parameter"); //$NON-NLS-1$
            bytes = data;
        }
    }

    public static class Boolean extends Parameter {

        public Boolean(boolean value) {
            // True is encoded as 1 and false as 0; getValue reads any nonzero byte as true.
            this((byte) (value ? 1 : 0));
        }

        public Boolean(byte value) {
            name = I18n.getString("boolean.parameter"); //$NON-NLS-1$
            bytes = new byte[] { value };
        }

        public boolean getValue() {
            return bytes[0] != 0;
        }
    }

    public static class Byte extends Parameter {
        public Byte(byte value) {
            name = I18n.getString("byte.parameter"); //$NON-NLS-1$
            bytes = new byte[] { value };
        }

        public byte getValue() {
            return bytes[0];
        }
    }

    public static class Short extends Parameter {
        public Short(short value) {
            name = I18n.getString("short.parameter"); //$NON-NLS-1$
            // Encodes big-endian, for example 0x1234 becomes {0x12, 0x34}.
            bytes = new byte[] { (byte) (value >> 8), (byte) value };
        }

        public short getValue() {

            // The cast back to short restores the sign: {0xff, 0xfe} gives makeInt 0xfffe, which
            // becomes -2.
            return (short) makeInt((byte) 0, (byte) 0, bytes[0], bytes[1]);
        }
    }

    public static class Int extends Parameter {
        public Int(int value) {
            name = I18n.getString("integer.parameter"); //$NON-NLS-1$
            // For example 0x01020304 becomes {1, 2, 3, 4}, most significant byte first.
            bytes = new byte[] { (byte) (value >> 24), (byte) (value >> 16),
                    (byte) (value >> 8), (byte) value };
        }

        public int getValue() {
            return makeInt(bytes[0], bytes[1], bytes[2], bytes[3]);
        }
    }

    public static class Null extends Parameter {
        public Null() {
            name = I18n.getString("null.array.parameter");//$NON-NLS-1$
            // Also used by parseReturnData for the two-byte null response; the object itself
            // always holds the single 0xff form.
            bytes = new byte[] { (byte) 0xff };
        }

        @Override
        public boolean isNull() {
            // The array subclasses inherit this test, so an array built from a null argument
            // reports true.
            return bytes == null
            || (bytes.length == 1 && bytes[0] == (byte) 0xff);
        }
    }

    /**
     * The array types extend Null to share isNull. Null() runs first and sets the null name and
     * bytes, which this constructor then replaces.
     */
    public static class BooleanArray extends Null {
        public BooleanArray(boolean[] value) {

            name = I18n.getString("boolean.array.parameter"); //$NON-NLS-1$
            if (value == null) {
                name = I18n.getString("null.boolean.array.parameter"); //$NON-NLS-1$
                bytes = new byte[] { (byte) 0xff };
            }
            else {
                name = I18n.getString("boolean.array.parameter"); //$NON-NLS-1$
                bytes = new byte[value.length + 1];
                // The count is a single byte and is read back unsigned, so 0 to 255 elements
                // round-trip.
                bytes[0] = (byte) value.length;
                for (int i = 0; i < value.length; i++)
                    bytes[1 + i] = (byte) (value[i] ? 1 : 0);
            }
        }

        public boolean[] getValue() {
            // Uses an element size of 1, so {2, 1, 0} decodes to {true, false}.
            checkLength(bytes, 1);
            boolean[] retVal = new boolean[bytes[0] & 0xff];
            for (int i = 0; i < retVal.length; i++) {
                retVal[i] = (bytes[i + 1] != 0);
            }
            return retVal;
        }
    }

    public static class ByteArray extends Null {
        public ByteArray(byte[] value) {
            if (value == null) {
                name = I18n.getString("null.byte.array.parameter");//$NON-NLS-1$
                bytes = new byte[] { (byte) 0xff };
            }
            else {
                name = I18n.getString("byte.array.parameter");//$NON-NLS-1$
                bytes = new byte[value.length + 1];
                bytes[0] = (byte) value.length;
                System.arraycopy(value, 0, bytes, 1, value.length);
            }
        }

        public byte[] getValue() {
            checkLength(bytes, 1);

            // {3, a, b, c} yields the three bytes a, b, c.
            byte[] retVal = new byte[bytes[0] & 0xff];
            System.arraycopy(bytes, 1, retVal, 0, retVal.length);
            return retVal;
        }
    }

    public static class ShortArray extends Null {
        public ShortArray(short[] value) {
            if (value == null) {
                name = I18n.getString("null.short.array.parameter"); //$NON-NLS-1$
                bytes = new byte[] { (byte) 0xff };
            }
            else {
                name = I18n.getString("short.array.parameter"); //$NON-NLS-1$
                // The layout is count + 2n bytes; for example {0x0102} encodes as {1, 0x01, 0x02}.
                bytes = new byte[value.length * 2 + 1];
                bytes[0] = (byte) value.length;

                for (int i = 0; i < value.length; i++) {
                    bytes[1 + i * 2] = (byte) (value[i] >> 8);
                    bytes[1 + i * 2 + 1] = (byte) (value[i]);
                }
            }

        }

        public short[] getValue() {
            checkLength(bytes, 2);
            short[] retVal = new short[bytes[0] & 0xff];
            for (int i = 0; i < retVal.length; i++) {
                // Element i occupies bytes 2i+1 and 2i+2, just past the count byte.
                retVal[i] = (short) makeInt((byte) 0, (byte) 0,
                        bytes[i * 2 + 1], bytes[i * 2 + 2]);
            }
            return retVal;
        }
    }

    public static class IntArray extends Null {
        public IntArray(int[] value) {
            if (value == null) {
                name = I18n.getString("null.int.array.parameter"); //$NON-NLS-1$
                bytes = new byte[] { (byte) 0xff };
            }
            else {
                name = I18n.getString("int.array.parameter"); //$NON-NLS-1$
                // The layout is count + 4n bytes, each element big-endian.
                bytes = new byte[value.length * 4 + 1];
                bytes[0] = (byte) value.length;
                for (int i = 0; i < value.length; i++) {
                    bytes[1 + i * 4] = (byte) (value[i] >> 24); // b3
                    bytes[1 + i * 4 + 1] = (byte) (value[i] >> 16); // b2
                    bytes[1 + i * 4 + 2] = (byte) (value[i] >> 8); // b1
                    bytes[1 + i * 4 + 3] = (byte) (value[i]); // b0
                }
            }
        }

        public int[] getValue() {
            checkLength(bytes, 4);
            int[] retVal = new int[bytes[0] & 0xff];
            for (int i = 0; i < retVal.length; i++) {
                // Element i occupies bytes 4i+1 to 4i+4.
                retVal[i] = makeInt(bytes[i * 4 + 1], bytes[i * 4 + 2],
                        bytes[i * 4 + 3], bytes[i * 4 + 4]);
            }
            return retVal;
        }
    }

    /**
     * Requires exactly count * typeSize + 1 bytes; for example a short array with count 3 needs 7
     * bytes. Null or empty data fails, and so does the one-byte 0xff null encoding, because 255 *
     * typeSize + 1 never equals 1. Mismatches report both lengths in hex.
     */
    public static void checkLength(byte[] data, int typeSize)
    throws ScriptFailException {
        if (data == null || data.length == 0)
            throw new ScriptFailException(
                    I18n.getString("array.is.null.or.has.zero.length")); //$NON-NLS-1$

        int expected_length = (data[0] & 0xff) * typeSize + 1;
        if (expected_length != data.length)
            throw new ScriptFailException(I18n.getString(
                    "array.has.incorrect.length", Integer //$NON-NLS-1$
                    .toHexString(expected_length), Integer
                    .toHexString(data.length)));
    }
}
