/*
 * Header of a command secured packet: SPI, KIc, KID and TAR are written in clear, followed by
 * counter, padding count and checksum, which fall in the encrypted part. When encoding, initData
 * takes the values from the card and writeHeaderData lays them out. When decoding, parseHeader
 * reads the clear fields and marks where encryption starts, then parseDecryptedHeader reads the
 * rest. A missing key encodes as 0.
 */
package com.sun.tck.bvtool.securedpacket;

import com.sun.tck.bvtool.security.KeyDescr;
import com.sun.tck.bvtool.tlv.EncodingException;
import com.sun.tck.bvtool.tlv.TLVBuffer;
import com.sun.tck.bvtool.tlv.TLVUtils;
import com.sun.tck.me.utils.Utils;

import java.security.GeneralSecurityException;

public class CommandHeader extends HeaderTLV {

    private short SPI;
    private byte KIc;
    private TLVBuffer securedDataBuff;
    public TLVBuffer encrypted;

    @Override
    protected void initData(){
        SPI = card.encodeSPI();
        KIc = (byte)encode(card.getKIC());
        KID = (byte)encode(card.getKID());
    }

    private int encode(KeyDescr key) {
        return key == null ? 0 : key.encodeKey();
    }

    @Override
    public void writeHeaderData(TLVBuffer out) {
        out.write(SPI,2);
        out.write(KIc);
        out.write(KID);
        out.write(getTAR(),3);
        // Everything from the counter onward is covered by encrypt and decrypt.
        startEncryptedData = out.createPosition();
        out.write(counter, 5);
        out.write(PCNTR);
    }

    /**
     * Rereads counter and PCNTR from the start of the encrypted view, and the whole checksum from
     * its section when there is one.
     */
    public void decrypt(TLVBuffer padded) throws GeneralSecurityException, EncodingException {
        encrypted.setPosTo(encrypted.start());
        counter = encrypted.read(5);
        PCNTR = (byte)encrypted.read();
        if (checkSumSection != null){
            checkSumSection.setPosTo(checkSumSection.start());
            checkSum = checkSumSection.readArray(checkSumSection.available());
        }
    }

    @Override
    public String toString() {
        // Fills the fields from the card before formatting; only the first init has any effect,
        // so a parsed header keeps the values it read.
        init();
        return 
            getClass().getSimpleName() + "{\n" +
            "    SPI=" + TLVUtils.toBinaryString(SPI,2," ") + "\n" +
            "    KIc=" + TLVUtils.toBinaryString(KIc,1,"") + "\n" +
            "    KID=" + TLVUtils.toBinaryString(KID,1,"") + "\n" +
            "    TAR=0x" + Integer.toHexString(getTAR() & 0xFFFFFF) + "\n" +
            "    CNTR=0x" + Long.toHexString(counter) + "\n" +
            "    PCNTR=0x" + Integer.toHexString(PCNTR & 0xFF) + "\n" +
            "    RC/CC/DS=0x" + Utils.canonize(checkSum) +
            "}";
    }

    public void parseHeader() 
        throws EncodingException
    {
        // The card's values are taken first, so the ones read below stay when it is printed.
        init();
        headerlength = buffer.read();
        SPI  = (short)buffer.read(2);
        KIc  = (byte)buffer.read();
        KID  = (byte)buffer.read();
        setTAR((int)buffer.read(3));
        startEncryptedData = buffer.createPosition();
    }

    /**
     * Header length counts bytes after the length byte, so the remainder is the checksum. Example:
     * length 21 minus SPI 2, KIc 1, KID 1, TAR 3, counter 5 and PCNTR 1 leaves an 8-byte checksum.
     */
    public void parseDecryptedHeader() throws EncodingException {
        counter = buffer.read(5);
        PCNTR  = (byte)buffer.read();
        int sigLength = headerlength - buffer.getPos() + startValue.pos() + 1;
        checkSum = buffer.readArray(sigLength);
        // The secured-data child stops PCNTR bytes before the end, leaving out the padding.
        securedDataBuff = buffer.createChild(buffer.available() - PCNTR);
    }

    public TLVBuffer getSecuredData() {
        return securedDataBuff;
    }

}
