/*
 * Checked exception for failures in TLV encoding, decoding or buffer ranges.
 */
package com.sun.tck.bvtool.tlv;

public class EncodingException extends Exception {

    public EncodingException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public EncodingException(String msg) {
        super(msg);
    }
}
