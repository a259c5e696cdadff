package com.sun.javacard.cjck.userinterface;

import com.sun.tck.me.utils.Utils;

import java.util.Arrays;

/**
 * The AID of an applet or a package: its bytes, compared by value.
 */
public class AppletID {

    private final byte[] aid;

    public AppletID(byte[] aid) {
        this.aid = aid.clone();
    }

    public byte[] getBytes() {
        return aid.clone();
    }

    public boolean equals(Object o) {
        return (o instanceof AppletID) && Arrays.equals(aid, ((AppletID) o).aid);
    }

    public int hashCode() {
        return Arrays.hashCode(aid);
    }

    /** The bytes in hex, two digits each, e.g. "a000000062". */
    public String toString() {
        return Utils.canonize(aid);
    }
}
