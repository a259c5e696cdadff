// Stand-in for the reference kit's APDU I/O library (the real one can't be had): one command APDU
// and, once exchanged, its response (Le becomes the count of response data bytes).
package com.sun.javacard.apduio;

import java.io.ByteArrayOutputStream;

public class Apdu {
    /** CLA, INS, P1, P2. */
    public byte[] command = new byte[4];
    public int Lc;
    public int Le;
    public byte[] dataIn = new byte[0];
    public byte[] dataOut = new byte[0];
    public byte[] sw1sw2 = new byte[2];

    public void setDataIn(byte[] data) {
        dataIn = data == null ? new byte[0] : data;
        Lc = dataIn.length;
    }

    public byte[] getDataOut() {
        return dataOut;
    }

    public int getLe() {
        return Le;
    }

    /** Header, then Lc and the data if there are any, then Le. */
    public byte[] getCommandApduBytes() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(command, 0, 4);
        if (Lc > 0) {
            b.write(Lc);
            b.write(dataIn, 0, Lc);
        }
        b.write(Le);
        return b.toByteArray();
    }

    public String toString() {
        StringBuilder s = new StringBuilder();
        for (byte x : getCommandApduBytes()) s.append(String.format("%02X ", x & 0xff));
        s.append("=> ");
        for (byte x : dataOut) s.append(String.format("%02X ", x & 0xff));
        return s.append(String.format("%02X%02X", sw1sw2[0] & 0xff, sw1sw2[1] & 0xff)).toString();
    }
}
