/*
 * Holds the class byte and instruction bytes for the SIM terminal profile, fetch and terminal
 * response commands.
 */
package com.sun.tck.bvtool.etsi.gsm;

public class GSMConstants {
   public static final byte SIM_CLA = (byte) 0x80;


   public static final byte TERMINAL_PROFILE_INS = (byte) 0x10;
   public static final byte FETCH_INS = (byte) 0x12;
   public static final byte TERMINAL_RESPONSE_INS = (byte) 0x14;

}
