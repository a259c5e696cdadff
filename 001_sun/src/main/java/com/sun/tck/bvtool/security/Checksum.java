/*
 * Holds a CRC flag, true by default; getCode and getLength return 0, update does nothing and
 * calculateCheckSum returns an empty array.
 */
package com.sun.tck.bvtool.security;

import java.security.GeneralSecurityException;

public class Checksum {

    boolean isCRC = true;

    public byte getCode() {
        return 0;
    }

    public void update(byte[] data, int offset, int length) throws GeneralSecurityException {
    }

    public byte[] calculateCheckSum() throws GeneralSecurityException {
        return new byte[0];
    }

    public int getLength() {
        return 0;
    }
}
