/*
 * Lets an object write its own encoded bytes into a TLVBuffer, signalling failure with
 * EncodingException.
 */
package com.sun.tck.bvtool.etsi.tlv;

public interface Encodable{
  public void encode(TLVBuffer buff) throws EncodingException;
}
