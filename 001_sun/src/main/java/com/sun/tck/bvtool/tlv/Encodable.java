package com.sun.tck.bvtool.tlv;

/**
 * encode appends at the buffer's current position.
 */
public interface Encodable {

    /**
     * Encodes the object into the buffer provided.
     *
     * @param buff
     * @throws EncodingException
     */
    void encode(TLVBuffer buff) throws EncodingException;

}
