package com.sun.tck.bvtool.security;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Kinds of DES keys. The code is the algorithm part of a KIc or KID byte (ETSI TS 102 225):
 * DES in the low two bits, the mode in the next two.
 */
public enum KeyType {

    DES_CBC(0x1, "DES/CBC/NoPadding"),
    TRIPLE_DES_CBC_2_OF_3(0x5, "DESede/CBC/NoPadding"),
    TRIPLE_DES_CBC(0x9, "DESede/CBC/NoPadding");

    private final int code;
    private final String transformation;

    KeyType(int code, String transformation) {
        this.code = code;
        this.transformation = transformation;
    }

    public int getCode() {
        return code;
    }

    /**
     * A cipher in CBC mode with a zero initial chaining value and no padding.
     */
    public Cipher createCipher(int mode, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, createKeyForSignature(transformation, key), new IvParameterSpec(new byte[8]));
        return cipher;
    }

    /**
     * A key for the algorithm of transformation: DES takes the first eight bytes; DESede takes
     * three eight-byte parts, so 16 bytes K1 K2 become K1 K2 K1 and 8 bytes K1 become K1 K1 K1.
     */
    public static Key createKeyForSignature(String transformation, byte[] key) {
        String algorithm = transformation.split("/")[0];
        if (!algorithm.equals("DESede")) {
            return new SecretKeySpec(Arrays.copyOf(key, 8), algorithm);
        }
        byte[] full = new byte[24];
        for (int i = 0; i < 24; i++) {
            full[i] = key[key.length >= 24 ? i : i % Math.min(16, key.length)];
        }
        return new SecretKeySpec(full, algorithm);
    }
}
