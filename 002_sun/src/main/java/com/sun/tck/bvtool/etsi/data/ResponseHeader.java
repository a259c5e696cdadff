package com.sun.tck.bvtool.etsi.data;

import com.sun.tck.bvtool.etsi.tlv.EncodingException;
import com.sun.tck.bvtool.etsi.tlv.TLVBuffer;
import com.sun.tck.me.utils.Utils;

/**
 * Response packet header of ETSI TS 102 225: length, TAR (3), then CNTR (5), PCNTR and the
 * response status code, ciphered, and the RC/CC/DS area. The constants name the status codes.
 */
public class ResponseHeader extends HeaderTLV {

    public static final byte POR_OK = 0x00;
    public static final byte RC_CC_DS_FAILED = 0x01;
    public static final byte CNTR_LOW = 0x02;
    public static final byte CNTR_HIGH = 0x03;
    public static final byte CNTR_BLOCKED = 0x04;
    public static final byte CIPHERING_ERROR = 0x05;
    public static final byte UNIDENTIFIED_SECURITY_ERROR = 0x06;
    public static final byte INSUFFICIENT_MEMORY = 0x07;
    public static final byte MORE_TIME = 0x08;
    public static final byte TAR_UNKNOWN = 0x09;
    public static final byte INSUFFICIENT_SECURITY_LEVEL = 0x0A;

    private byte status;
    private TLVBuffer securedDataBuff;

    public int status() {
        return status & 0xFF;
    }

    public void writeHeaderData(TLVBuffer out) {
        out.write(getTAR(), 3);
        startEncryptedData = out.createPosition();
        out.write(counter, 5);
        out.write(PCNTR);
        out.write(status);
    }

    public void parseHeader() throws EncodingException {
        headerlength = buffer.read();
        setTAR((int) buffer.read(3));
        startEncryptedData = buffer.createPosition();
    }

    /**
     * The checksum takes the header bytes left after the status; the last PCNTR bytes of the
     * packet are padding.
     */
    public void parseDecryptedHeader() throws EncodingException {
        counter = buffer.read(5);
        PCNTR = (byte) buffer.read();
        status = (byte) buffer.read();
        checkSum = buffer.readArray(headerlength - buffer.getPos() + startValue.pos + 1);
        securedDataBuff = buffer.createChild(buffer.available() - PCNTR);
    }

    public TLVBuffer getSecuredData() {
        return securedDataBuff;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{TAR=0x" + Integer.toHexString(getTAR() & 0xFFFFFF) +
                " CNTR=0x" + Long.toHexString(counter) +
                " PCNTR=0x" + Integer.toHexString(PCNTR & 0xFF) +
                " status=" + Utils.findName(status, ResponseHeader.class) +
                " RC/CC/DS=0x" + Utils.canonize(checkSum) + "}";
    }
}
