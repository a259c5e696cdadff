package com.sun.tck.bvtool.etsi.data;

import com.sun.tck.bvtool.etsi.security.KeyDescr;
import com.sun.tck.bvtool.etsi.tlv.EncodingException;
import com.sun.tck.bvtool.etsi.tlv.TLVBuffer;
import com.sun.tck.bvtool.etsi.tlv.TLVUtils;
import com.sun.tck.me.utils.Utils;

import java.security.GeneralSecurityException;

/**
 * The CommandHeader holds format of the standard command header
 * signing, cyphering and other operations on data
 *
 */
public class CommandHeader extends HeaderTLV {
    //Structure of the header
    private short SPI;                      //Security Parameters Indexes i.e. cyphering and checksum algorithm selection 2 bytes
    private byte KIc;                   //Key Description Level (KIc)

    private TLVBuffer securedDataBuff;

    public TLVBuffer encrypted;

    /**
     * Commits SPI, KIc and KID from the card; a missing key encodes as 0.
     */
    protected void initData() {
        SPI = card.encodeSPI();
        KIc = (byte) encode(card.getKIC());
        KID = (byte) encode(card.getKID());
    }

    private int encode(KeyDescr key) {
        return key == null ? 0 : key.encodeKey();
    }

    public void writeHeaderData(TLVBuffer buff) {
        //SPI           2 bytes
        buff.write(SPI, 2);
        //KIc           1 byte
        buff.write(KIc);
        //KID           1 byte
        buff.write(KID);
        //TAR           3 bytes
        buff.write(getTAR(), 3);

        //CNTR          5 bytes and PCTR 1 byte encrypted part
        startEncryptedData = buff.createPosition();
        // startEncryptedData is marked before CNTR, so ciphering starts here and runs to the end
        // of the packet.
        buff.write(counter, 5);
        buff.write(PCNTR);
    }

    /**
     * Rereads CNTR and PCNTR from the start of the encrypted buffer; the checksum is read only
     * when a checksum section exists.
     */
    public void decrypt(TLVBuffer padded) throws GeneralSecurityException, EncodingException {
        //CNTR:
        encrypted.setPosTo(encrypted.start());
        counter = encrypted.read(5);
        //PCNTR:
        PCNTR = (byte) encrypted.read();
        //Checksum: will be read if needed
        if (checkSumSection != null) {
            checkSumSection.setPosTo(checkSumSection.start());
            checkSum = checkSumSection.readArray(checkSumSection.available());
        }
    }

    public String toString() {
        // init() commits the card data here too, so printing before write() fixes SPI, KIc and
        // KID; a parsed header keeps the values it read.
        init();
        return getClass().getSimpleName()+"{\n"+
                "    SPI="+TLVUtils.toBinaryString(SPI, 2, " ")+"\n"+
                "    KIc="+TLVUtils.toBinaryString(KIc, 1, "")+"\n"+
                "    KID="+TLVUtils.toBinaryString(KID, 1, "")+"\n"+
                "    TAR=0x"+Integer.toHexString(getTAR() & 0x00ffffff)+"\n"+
                "    CNTR=0x"+Long.toHexString(counter)+"\n"+
                "    PCNTR=0x"+Integer.toHexString(PCNTR&0xff)+"\n"+
                "    RC/CC/DS=0x"+ Utils.canonize(checkSum)+"}";
    }

    /**
     * Parse the unencrypted part of the header: length, SPI, KIc, KID and TAR
     * @throws EncodingException
     */
    public void parseHeader() throws EncodingException {
        // The card's values are taken first, so the ones read below stay when it is printed.
        init();
        // The header length counts the bytes after itself, checksum included.
        headerlength = buffer.read();
        //SPI           2 bytes
        SPI = (short) buffer.read(2);
        //KIc           1 byte
        KIc = (byte) buffer.read();
        //KID           1 byte
        KID = (byte) buffer.read();
        //TAR           3 bytes
        setTAR((int) buffer.read(3));

        startEncryptedData = buffer.createPosition();
    }

    public void parseDecryptedHeader() throws EncodingException {
        //CNTR          5 bytes and PCTR 1 byte encrypted part
        counter = buffer.read(5);
        PCNTR = (byte) buffer.read();

        // The checksum fills the rest of the header, which ends at startValue.pos + 1 +
        // headerlength. E.g. headerlength 21, startValue.pos 2, position 16 after PCNTR: 21 - 16 +
        // 2 + 1 = 8 bytes.
        int sigLength = (headerlength - buffer.getPos() + startValue.pos + 1);
        checkSum = buffer.readArray(sigLength);
        // The last PCNTR bytes are padding and stay out of the secured data.
        securedDataBuff = buffer.createChild(buffer.available() - PCNTR);
    }

    public TLVBuffer getSecuredData() {
        return securedDataBuff;
    }
}
