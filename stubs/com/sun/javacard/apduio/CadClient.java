// Stand-in for the reference kit's APDU I/O library (the real one can't be had): the client side
// of the link to the simulator stand-in (com.sun.javacard.cref.Main). Each request is a kind byte
// ('U' power up, 'D' power down, 'A' APDU), a 2-byte length and the data; each answer a status
// byte (0 ok), a 2-byte length and the data (the ATR, or the response data and SW1 SW2).
package com.sun.javacard.apduio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class CadClient {
    private final DataInputStream in;
    private final DataOutputStream out;

    public CadClient(InputStream in, OutputStream out) {
        this.in = new DataInputStream(in);
        this.out = new DataOutputStream(out);
    }

    private byte[] exchange(char kind, byte[] data) throws IOException, TLP224Exception {
        out.writeByte(kind);
        out.writeShort(data.length);
        out.write(data);
        out.flush();
        int status = in.readUnsignedByte();
        byte[] answer = new byte[in.readUnsignedShort()];
        in.readFully(answer);
        if (status != 0) throw new TLP224Exception(new String(answer, "ISO-8859-1"));
        return answer;
    }

    /** Returns the card's ATR. */
    public byte[] powerUp() throws IOException, TLP224Exception {
        return exchange('U', new byte[0]);
    }

    public void powerDown() throws IOException, TLP224Exception {
        exchange('D', new byte[0]);
    }

    public void exchangeApdu(Apdu apdu) throws IOException, TLP224Exception {
        byte[] answer = exchange('A', apdu.getCommandApduBytes());
        if (answer.length < 2) throw new TLP224Exception("short answer");
        apdu.dataOut = Arrays.copyOf(answer, answer.length - 2);
        apdu.Le = apdu.dataOut.length;
        apdu.sw1sw2 = Arrays.copyOfRange(answer, answer.length - 2, answer.length);
    }
}
