/*
 * Holds the class byte and instruction codes that TerminalToSAT uses for TERMINAL PROFILE,
 * ENVELOPE, FETCH and TERMINAL RESPONSE.
 */
package com.sun.tck.bvtool.etsi;

public class GSMConstants {
  public static final byte SIM_CLA = (byte)0x80;
  public static final byte TERMINAL_PROFILE_INS =  0x10; 
  public static final byte ENVELOPE_INS         =  (byte) 0xC2;
  public static final byte FETCH_INS            =  0x12;
  public static final byte TERMINAL_RESPONSE_INS = 0x14;

}
