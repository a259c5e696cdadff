package com.sun.tck.bvtool.security;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

/**
 * Cryptographic checksum of ETSI TS 102 225: the data, padded with zeros to whole blocks, is
 * enciphered with the key in CBC mode from a zero chaining value; the last block is the checksum.
 */
public class CryptographicChecksum extends Checksum {

    private final KeyDescr key;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public CryptographicChecksum(KeyDescr key) {
        this.key = key;
    }

    /**
     * The checksum part of the first SPI byte: cryptographic checksum.
     */
    @Override
    public byte getCode() {
        return 0x2;
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        this.data.write(data, offset, length);
    }

    /**
     * Covers everything given to update since the last call.
     */
    @Override
    public byte[] calculateCheckSum() throws GeneralSecurityException {
        int blockSize = key.blockSize;
        byte[] padded = new byte[(data.size() + blockSize - 1) / blockSize * blockSize];
        System.arraycopy(data.toByteArray(), 0, padded, 0, data.size());
        data.reset();
        byte[] result = key.cipher.doFinal(padded);
        byte[] retVal = new byte[getLength()];
        System.arraycopy(result, result.length - retVal.length, retVal, 0, retVal.length);
        return retVal;
    }

    @Override
    public int getLength() {
        return 8;
    }
}
