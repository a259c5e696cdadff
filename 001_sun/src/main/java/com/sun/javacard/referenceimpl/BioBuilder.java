package com.sun.javacard.referenceimpl;

/**
 * Builds <code>Bio*</code> objects supported by this RI.
 */
public class BioBuilder {

    /**
     * Password (Symmetric Key) Bio Type.
     */
    public static final byte PASSWORD = 0x1F;
}
