/*
 * Shared header logic for secured packets; each instance serves as its own encoder and decoder. A
 * header is bound to a card with init(Card) and to the packet buffer with setBuffer. setData must
 * come before write because write uses the data and PCNTR. write must come before sign and encrypt
 * because it reserves the checksum space and fixes the end of the ciphered range. Keys come from
 * the card's KID and KIc descriptors. Without them, checksums are empty and encryption is skipped.
 */
package com.sun.tck.bvtool.securedpacket;

import com.sun.tck.bvtool.security.Checksum;
import com.sun.tck.bvtool.security.KeyDescr;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.bvtool.tlv.EncodingException;
import com.sun.tck.bvtool.tlv.TLVBuffer;
import com.sun.tck.bvtool.tlv.TreeNode;
import com.sun.tck.me.utils.Tracer;
import com.sun.tck.me.utils.Utils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;

public abstract class HeaderTLV implements TreeNode,SecuredPacketTLV.Header, SecuredPacketTLV.HeaderEncoder, SecuredPacketTLV.HeaderDecoder{

    protected Card card;
    protected long counter;
    protected TLVBuffer buffer;
    protected TLVBuffer.Position startValue;
    protected TLVBuffer checkSumSection;
    protected TLVBuffer.Position decodedCheckSum;
    protected byte[] checkSum;
    protected byte PCNTR;
    protected byte KID;
    private boolean isInitialized = false;
    private int tar = 0;

    public ArrayList<TLVBuffer> includeToCheckSum = new ArrayList<TLVBuffer>();
    public ArrayList<TLVBuffer> includeToCipher = new ArrayList<TLVBuffer>();
    protected byte[] securedData;
    protected TLVBuffer.Position securedDataPos;
    protected int headerlength;
    protected TLVBuffer.Position startEncryptedData;

    protected void initData() {
    }

    /**
     * Runs once per object, and later calls have no effect. The lists are cleared before the
     * subclass fills its fields.
     */
    void init() {
        if (isInitialized){
            return;
        }
        includeToCheckSum.clear();
        includeToCipher.clear();
        initData();
        isInitialized = true;
    }


    public byte getKID() {
        return KID;
    }

    public byte getPCNTR() {
        return PCNTR;
    }

    public long getCNTR() {
        return counter;
    }

    public void setTAR(int tar) {
        this.tar = tar;
    }

    public int getTAR() {
        return tar;
    }

    /**
     * Null when there is no card, no KID key, or a KID key without a checksum.
     */
    private Checksum checksum() {
        if (card == null){
            return null;
        }
        KeyDescr key = card == null ? null : card.getKID();
        return key == null ? null : key.checksum;
    }

    /**
     * The card must not be null. The counter is copied from it at bind time.
     */
    public void init(Card card) {
        this.card = card;
        this.counter = card.getCounter();
    }

    private KeyDescr getCipher() {
        return card == null ? null : card.getKIC();
    }

    /**
     * Does nothing unless write reserved a checksum section.
     */
    public void sign() throws GeneralSecurityException{
        if (checkSumSection != null){
            KeyDescr key = card == null ? null : card.getKID();
            checkSum = calculateCheckSum(key);
            checkSumSection.write(checkSum);
            Tracer.trace("createChecksum:" + Utils.canonize(checkSum));
        }
    }

    /**
     * Covers the buffer from its start up to the checksum section, then the secured data, then
     * PCNTR zero bytes standing for the padding. PCNTR must not exceed 16, the size of the zero
     * array. Without a key or checksum the result is an empty array.
     */
    private byte[] calculateCheckSum(KeyDescr key) throws GeneralSecurityException{
        Checksum checksum;
        if (key == null || (checksum = key.checksum) == null){
            return new byte[0];
        }
        int start = buffer.start();
        checksum.update(buffer.getBuffer(), start, checkSumSection.start() - start);
        checksum.update(securedData, 0, securedData.length);
        checksum.update(new byte[0x10], 0, PCNTR);
        Tracer.trace("SIGNING:" + 
            Utils.canonize(buffer.getBuffer(),start,checkSumSection.start() - start) +
            Utils.canonize(securedData) + Utils.canonize(new byte[0x10],0,PCNTR));
        return checksum.calculateCheckSum();
    }

    /**
     * The key is looked up by the header's KID byte, not taken from the card's default KID. A
     * mismatch throws with both values in hex.
     */
    public void verify()  throws GeneralSecurityException, EncodingException{
        if (checkSumSection == null){
            return;
        }
        KeyDescr key = card == null ? null : card.getKID(KID);
        byte[] calculated = calculateCheckSum(key);
        if (!Arrays.equals(checkSum, calculated)){
            throw new EncodingException("verification fails. Expected:0x" +
                Utils.canonize(checkSum) + " Received:0x" +
                Utils.canonize(calculated));
        }
    }

    public SecuredPacketTLV.HeaderDecoder decoder() {
        return this;
    }

    public SecuredPacketTLV.HeaderEncoder encoder() {
        return this;
    }

    public void setBuffer(TLVBuffer fullTLV, TLVBuffer.Position data) {
        buffer = fullTLV;
        startValue = data;
    }

    /**
     * Skips the length byte, writes the header fields and reserves checksum space. It then stores
     * the count of bytes written after the length byte, e.g. 13 header bytes plus an 8-byte
     * checksum gives 21. Data follows, then PCNTR zero bytes.
     */
    public void write() throws EncodingException{
        init();
        buffer.setPosTo(startValue.pos());
        buffer.skip(1);
        writeHeaderData(buffer);
        Checksum checksum = checksum();
        if (checksum != null && checksum.getLength() != 0){
            checkSumSection = buffer.createChild(checksum.getLength());
        }
        // header length byte goes at the start of the value
        byte length = (byte)(buffer.getPos() - startValue.pos() - 1);
        // Written straight into the array because the buffer position has already moved past this
        // byte.
        buffer.getBuffer()[startValue.pos()] = length;
        securedDataPos = buffer.createPosition();
        buffer.write(securedData);
        buffer.write(0L,PCNTR);
    }

    public abstract void writeHeaderData(TLVBuffer out) throws EncodingException;

    /**
     * PCNTR pads counter (5) + PCNTR (1) + checksum + data to a whole number of cipher blocks.
     * Example with block size 8 and no checksum: 10 data bytes give (10+6)%8 = 0, so PCNTR 0;
     * 11 bytes give remainder 1, so PCNTR 7.
     */
    public void setData(byte[] securedData){
        // Padding makes counter (5) + PCNTR (1) + checksum + data a whole number of cipher blocks.
        // Example with block size 8 and no checksum: 10 data bytes give (10+6)%8 = 0, so PCNTR is
        // 0, while 11 bytes leave remainder 1, so PCNTR is 7.
        this.securedData = securedData;
        KeyDescr cipher = getCipher();
        if (cipher != null){
            int blockSize = getCipher().blockSize;
            Checksum checksum = checksum();
            int checksumLength = checksum == null ? 0 : checksum.getLength();
            int rem = (securedData.length + 6 + checksumLength) % blockSize;
            this.PCNTR = (byte)(rem == 0 ? 0 : blockSize - rem);
        } else {
            this.PCNTR = 0;
        }
    }

    /**
     * Ciphers in place from the counter up to the current write position, which after write is the
     * end of the padding.
     */
    public void encrypt() throws GeneralSecurityException{
        KeyDescr cipher = getCipher();
        if (cipher == null){
            return ;
        }
        process(cipher.cipher, buffer.getPos());
    }

    /**
     * Deciphers in place from the counter to the end of the buffer.
     */
    public void decrypt() throws GeneralSecurityException{
        KeyDescr cipher = getCipher();
        if (cipher == null){
            return ;
        }
        process(cipher.decipher, buffer.end());
    }

    /**
     * Output goes to a temporary array and is then copied back over the same range.
     */
    private void process(Cipher cipher, int end) throws GeneralSecurityException{
        byte[] buff = buffer.getBuffer();
        int offset = startEncryptedData.pos();
        int length = end - offset;
        Tracer.trace("Processing:" + Utils.canonize(buff,offset,length));
        Tracer.trace("process offset=" + offset + " length=" + length);
        byte[] tmp = new byte[length];
        cipher.doFinal(buff, offset, length, tmp,0);
        System.arraycopy(tmp,0,buff,offset,length);
    }

    public Map<String, ? extends TreeNode> childNodes() {
        return Collections.emptyMap();
    }

    public Object value() {
        return this;
    }
    
}
