/*
 * Bundles a key type and one-byte id with encrypting and decrypting Ciphers built from one
 * password, a checksum bound to this descriptor, and the password's canonized text for toString.
 */
package com.sun.tck.bvtool.security;

import com.sun.tck.me.utils.Utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class KeyDescr {

    public final KeyType type;
    public final byte keyId;
    public final Cipher cipher;
    public final Cipher decipher;
    public final Checksum checksum;
    public int blockSize = 8;
    private final String password;

    public KeyDescr(KeyType type, int keyId, byte[] password) throws GeneralSecurityException {
        this.type = type;
        this.keyId = (byte) keyId;
        this.cipher = type.createCipher(Cipher.ENCRYPT_MODE, password);
        this.decipher = type.createCipher(Cipher.DECRYPT_MODE, password);
        this.checksum = new CryptographicChecksum(this);
        this.password = Utils.canonize(password);
    }

    /**
     * The id fills the high nibble and the type code the low: id 3 with code 2 gives 0x32; id bits
     * above four fall off under the mask.
     */
    public int encodeKey() {
        return ((keyId << 4) | type.getCode()) & 0xFF;
    }

    public String toString() {
        return "(type=" + type + " id=" + keyId + " key=" + password + ")";
    }
}
