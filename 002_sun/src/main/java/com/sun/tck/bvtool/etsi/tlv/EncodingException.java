/*
 * Checked exception for TLV encoding and decoding failures, with an optional wrapped cause.
 */
package com.sun.tck.bvtool.etsi.tlv;

public class EncodingException extends Exception{
  public EncodingException(String msg,Throwable cause){
    super(msg,cause);
  }
  
  public EncodingException(String msg){
    super(msg);
  }
}
