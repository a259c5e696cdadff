/*
 * Static helpers that build or rewrite CommandAPDU byte images: dropping the trailing Le byte,
 * building GET RESPONSE, and replacing P2 and Le.
 */
package com.sun.tck.bvtool.securedpacket;

import com.sun.javacard.cjck.userinterface.CommandAPDU;

public class APDUUtils {
    public static final byte GET_RESPONSE_CLA = (byte)0x00;
    public static final byte GET_RESPONSE_INS = (byte)0xC0;
    
    
    /**
     * Returns the input unchanged when Le or Lc is zero. Otherwise it copies every byte except the
     * last, which in a short case-4 command is the Le byte.
     */
    public static CommandAPDU removeLeIfCase4(CommandAPDU apdu){
        if (apdu.getLe() == 0 || apdu.getLc() == 0){
            return apdu;
        }
        byte[] data = apdu.getBytes();
        byte[] modified = new byte[data.length - 1];
        System.arraycopy(data, 0, modified, 0, modified.length);
        return new CommandAPDU(modified);
    }

    /**
     * Only the low byte of le is kept.
     */
    public static CommandAPDU createResponseApdu(int le) {
        return new CommandAPDU(new byte[]{
            GET_RESPONSE_CLA,GET_RESPONSE_INS,0x00,0x00,(byte)le
        });
    }

    public static CommandAPDU setLe(CommandAPDU apdu, byte le) {
        return setLeAndP2(apdu, apdu.getP2(), le);
    }

    /**
     * Returns the same object when P2 and Le already match. For case 3, one byte is appended to
     * hold Le. For case 4, the existing last byte is overwritten. Any other case throws. Index 3
     * is P2 in the CLA INS P1 P2 header.
     */
    public static CommandAPDU setLeAndP2(CommandAPDU apdu, byte p2, byte le) {
        if (apdu.getP2() == p2 && (apdu.getLe() & 0xff) == (le & 0xff)){
            return apdu;
        }
        byte[] updatedData;
        byte[] data = apdu.data;
        switch(apdu.getCase()){
            case CASE_3S:
                updatedData = new byte[data.length + 1];
                break;
            case CASE_4S:
                updatedData = new byte[data.length];
                break;
            default:
                throw new IllegalArgumentException("Can not change le for " + apdu);
        }
        System.arraycopy(data, 0, updatedData, 0, data.length);
        updatedData[updatedData.length - 1] = le;
        updatedData[3] = p2;
        return new CommandAPDU(updatedData);
    }
}
