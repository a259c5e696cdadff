package com.sun.javacard.cjck.scripts.rmi;

/**
 * A remote object reference that the card returns, as a parameter: its bytes are the two-byte
 * object id; the hash names the implementation. Made with no arguments it is the null reference
 * (0xFFFF).
 */
public class RemoteRef extends Parameter {

    private final String hash;

    public RemoteRef() {
        this(0xFFFF, null);
    }

    public RemoteRef(int id, String hash) {
        name = "RemoteRef";
        bytes = new byte[] {(byte) (id >> 8), (byte) id};
        this.hash = hash;
    }

    public boolean isNull() {
        return hash == null;
    }

    public String toString() {
        return isNull() ? "null" : "RemoteRef(id=0x" + Integer.toHexString(makeInt((byte) 0, (byte) 0, bytes[0], bytes[1])) + ", hash=" + hash + ")";
    }
}
