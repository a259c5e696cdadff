package com.sun.javacard.cjck.userinterface;

import com.sun.tck.me.utils.Utils;

/**
 * A response APDU as ISO/IEC 7816-4 defines it: the response data followed by the status word
 * SW1 SW2.
 */
public class ResponseAPDU extends APDU {

    public ResponseAPDU(byte[] data) {
        super(data);
    }

    /** The status word SW1 SW2, e.g. 0x9000. */
    public int sw() {
        return ((data[data.length - 2] & 0xFF) << 8) | (data[data.length - 1] & 0xFF);
    }

    /** The length of the response data. */
    public int getLe() {
        return data.length - 2;
    }

    /**
     * Returns a byte of the response data (0 to getLe()-1) as 0 to 255, or -1 outside the data.
     */
    public int getData(int index) {
        return (index < 0 || index >= getLe()) ? -1 : data[index] & 0xFF;
    }

    public byte[] getResponseData() {
        byte[] retVal = new byte[getLe()];
        System.arraycopy(data, 0, retVal, 0, retVal.length);
        return retVal;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer("Response APDU (");
        if (getLe() > 0) {
            buff.append("Data:0x").append(Utils.canonize(data, 0, getLe())).append(", ");
        }
        return buff.append("SW:0x").append(Integer.toHexString(sw())).append(")").toString();
    }
}
