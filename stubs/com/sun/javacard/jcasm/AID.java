// Stand-in for the kit's assembler (the real one can't be had): an AID as written in a .jca file,
// bytes separated by ':' ("0xA0:0x00:0x62").
package com.sun.javacard.jcasm;

public class AID {
    private final byte[] bytes;

    AID(String text) throws ParseException {
        String[] parts = text.split(":");
        if (parts.length < 5 || parts.length > 16) {
            throw new ParseException("an AID has 5 to 16 bytes: " + text);
        }
        bytes = new byte[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                bytes[i] = (byte) Integer.decode(parts[i]).intValue();
            }
        } catch (NumberFormatException e) {
            throw new ParseException("bad AID byte in " + text);
        }
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    public String toString() {
        return Msg.toHexString(bytes, ":");
    }
}
