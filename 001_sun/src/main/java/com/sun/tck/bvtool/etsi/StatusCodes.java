/*
 * Classifies a two-byte APDU status word as success, warning, execution error, checking error or
 * user-defined, with two helpers for the common checks.
 */
package com.sun.tck.bvtool.etsi;

public class StatusCodes 
{  
  public static enum Type {
    USER,
    OK,
    WARNING,
    EXECUTION_ERROR,
    CHECKING_ERROR
  };
  
  public static Type getType(int sw) {
    if (sw == 0x9000) return Type.OK;
    
    // After the 0x9000 check only the high byte decides: 0x6A82 has no case and falls to
    // CHECKING_ERROR, while 0x9101 is USER.
    sw = sw & 0xFF00;
    switch(sw) {
    case 0x6100:
      return Type.OK;
    case 0x6300:
    case 0x6200:
      return Type.WARNING;
    case 0x6500:
    case 0x6600:
    case 0x6400:
      return Type.EXECUTION_ERROR;
    default:
      if ((sw & 0xF000) == 0x6000) {
        return Type.CHECKING_ERROR;
      } else return Type.USER;
    }
  }
  
  public static boolean isError(int sw) {
    Type type = getType(sw);
    return type == Type.CHECKING_ERROR || type == Type.EXECUTION_ERROR;
  }
  
  public static boolean isOkOrWarning(int sw) {
    Type type = getType(sw);
    return type == Type.OK || type == Type.WARNING;
  }
}
