/*
 * Defines a checksum API whose methods compute nothing here: update ignores its input,
 * calculateCheckSum returns an empty array, and getCode and getLength return 0.
 */
package com.sun.tck.bvtool.etsi.security;

import java.security.GeneralSecurityException;

public class Checksum{
  boolean isCRC=true;
  
  public byte getCode(){
    return 0;
  }
  
  public void update(byte[] data,int offset,int length) throws GeneralSecurityException{
  }
  
  public byte[] calculateCheckSum() throws GeneralSecurityException{
    return new byte[0];
  }
  public int getLength(){
    return 0;
  }
}
