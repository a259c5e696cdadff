/*
 * Abstract base for secured-packet headers that serves as its own encoder and decoder, drawing the
 * counter and the cipher and checksum key descriptors from a Card. Encoding runs setBuffer,
 * setData, write, sign and encrypt in that order: setData fixes the padding count PCNTR, write
 * lays out the header, checksum slot, secured data and padding, sign fills the slot and encrypt
 * ciphers everything from CNTR onward in place. Decoding runs setBuffer, parseHeader, decrypt,
 * parseDecryptedHeader and verify, with subclasses reading the fields. The backing array of the
 * shared TLV buffer is the one that checksum and cipher work on.
 */
package com.sun.tck.bvtool.etsi.data;

import com.sun.tck.bvtool.etsi.security.Checksum;
import com.sun.tck.bvtool.etsi.security.KeyDescr;
import com.sun.tck.bvtool.etsi.tlv.EncodingException;
import com.sun.tck.bvtool.etsi.tlv.TLVBuffer;
import com.sun.tck.bvtool.etsi.tlv.TreeNode;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.me.utils.Tracer;
import com.sun.tck.me.utils.Utils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Base class to implement TLV Headers and provide initialization from Card
 *
 */
public abstract class HeaderTLV implements TreeNode, SecuredPacketTLV.Header, SecuredPacketTLV.HeaderEncoder,
        SecuredPacketTLV.HeaderDecoder {
    /**
     * Set by init(Card); while null, getCipher and checksum give null, so setData, encrypt and
     * decrypt skip ciphering and write reserves no checksum slot.
     */
    protected Card card;

    //internal fields
    protected long counter;
    /**
     * The packet's TLV buffer given by setBuffer; signing, encrypting and decrypting read and
     * rewrite its backing array.
     */
    protected TLVBuffer buffer;

    protected TLVBuffer.Position startValue;//where the value part starts: for decoding

    /**
     * Child region of the checksum's length reserved by write(); it stays null when there is no
     * checksum, and then sign and verify return at once.
     */
    protected TLVBuffer checkSumSection;
    protected TLVBuffer.Position decodedCheckSum;
    protected byte[] checkSum;

    /**
     * Count of zero padding bytes, chosen by setData so the ciphered range fills whole cipher
     * blocks.
     */
    protected byte PCNTR;
    protected byte KID;

    //Indicates that data committed to header
    private boolean isInitialized = false;

    /**
     * Written as 3 bytes by CommandHeader, so only the low 24 bits reach the packet.
     */
    private int tar = 0;

    public ArrayList<TLVBuffer> includeToCheckSum = new ArrayList();
    public ArrayList<TLVBuffer> includeToCipher = new ArrayList();

    protected byte[] securedData;
    protected TLVBuffer.Position securedDataPos;

    protected int headerlength;//used in decode mode

    protected TLVBuffer.Position startEncryptedData;//from CNTR

    protected TLVBuffer.Position startSignedData;//start of the signed data

    protected void initData() {}

    /**
     * Runs initData only once per object; later calls return at once, so values a subclass sets
     * after the first call are not overwritten from the card.
     */
    void init() {
        if (isInitialized)
            return;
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
        return this.tar;
    }

    /**
     * Checksum of the card's current KID descriptor, or null when there is no card, no KID or no
     * checksum.
     */
    private Checksum checksum() {
        if (card == null)
            return null;
        final KeyDescr key = card == null ? null : card.getKID();
        return key == null ? null : key.checksum;
    }

    /**
     * Must precede encoding: it stores the card whose keys are used and takes its counter, which
     * CommandHeader writes as the 5-byte CNTR.
     */
    public void init(Card card) {
        this.card = card;
        counter = card.getCounter();
    }

    private KeyDescr getCipher() {
        return card == null ? null : card.getKIC();
    }

    //--------------------------------- encoder -------------------------------------------

    public void sign() throws GeneralSecurityException {
        // Without a reserved slot there is nothing to sign.
        if (checkSumSection == null)
            return;

        // Signing uses the card's current KID, while verify looks the key up by the KID byte read
        // from the packet.
        final KeyDescr key = card == null ? null : card.getKID();
        checkSum = calculateCheckSum(key);
        checkSumSection.write(checkSum);

        Tracer.trace("createChecksum:" + Utils.canonize(checkSum));
    }

    /**
     * Feeds the bytes from the signed start up to the checksum slot, then the secured data, then
     * PCNTR zero bytes matching the padding write() appends; with no key or no checksum the result
     * is an empty array.
     */
    private byte[] calculateCheckSum(final KeyDescr key) throws GeneralSecurityException {
        final Checksum check;

        if (key == null || (check = key.checksum) == null)
            return new byte[0];

        // startSignedData is the position before the packet's own tag or length, so those bytes
        // are covered too.
        final int start = startSignedData == null ? buffer.start() : startSignedData.pos;
        check.update(buffer.getBuffer(), start, checkSumSection.start() - start);

        //security data
        check.update(securedData, 0, securedData.length);
        //PCNTR
        check.update(new byte[16], 0, PCNTR);
        Tracer.trace("SIGNING:" + Utils.canonize(buffer.getBuffer(),start, checkSumSection.start() - start) +
                    Utils.canonize(securedData) + Utils.canonize(new byte[16],0,PCNTR));

        return check.calculateCheckSum();
    }

    /**
     * Recomputes the checksum and compares it with the one parseDecryptedHeader read; a mismatch
     * throws with both values.
     */
    public void verify() throws GeneralSecurityException, EncodingException {
        if (checkSumSection == null)
            return;

        final KeyDescr key = card == null ? null : card.getKID(KID);
        byte[] cs = calculateCheckSum(key);

        if (!Arrays.equals(checkSum, cs))
            throw new EncodingException("verification fails. Expected:0x"+Utils.canonize(checkSum)+
                    " Received:0x"+Utils.canonize(cs));
    }

    public SecuredPacketTLV.HeaderDecoder decoder() {
        return this;
    }

    public SecuredPacketTLV.HeaderEncoder encoder() {
        return this;
    }

    /**
     * start marks the whole packet, used as the signed start; data marks where its value begins.
     */
    public void setBuffer(TLVBuffer fullTLV, TLVBuffer.Position start, TLVBuffer.Position data) {
        startSignedData = start;
        buffer = fullTLV;
        startValue = data;
    }

    public void write(TLVBuffer buff) throws EncodingException {
        init();
        // One byte is skipped for the header length, filled in once the header and checksum slot
        // are written.
        final TLVBuffer.Position pos = buff.createPosition();
        buff.skip(1);
        writeHeaderData(buff);
        Checksum check =  checksum();
        if (check != null && check.getLength() != 0) {
            checkSumSection = buff.createChild(check.getLength());
        }

        // Counts bytes after the length byte through the checksum slot; for CommandHeader,
        // 2+1+1+3+5+1 = 13 plus an 8-byte checksum gives 21.
        pos.write(buff.getPos() - pos.pos - 1);

        // Secured data comes directly after the checksum slot, then PCNTR padding bytes.
        securedDataPos = buff.createPosition();
        buff.write(securedData);
        buff.write(0L, PCNTR);
    }

    /**
     * Must run before write(), which writes these bytes and PCNTR padding.
     */
    public void setData(byte[] bytes) {
        this.securedData = bytes;

        final KeyDescr cipher = getCipher();

        if (cipher != null) {
            final int len = getCipher().blockSize;
            // The 6 is CNTR (5) plus PCNTR (1); the checksum length is added too. E.g. block 8, no
            // checksum and 11 data bytes: 17 % 8 = 1, so PCNTR = 7.
            final Checksum check = checksum();
            final int rem = ((securedData.length + 6 + (check == null ? 0 : check.getLength())) % len);
            PCNTR = (byte) (rem == 0 ? 0 : len - rem);
        } else {
            PCNTR = 0;
        }
    }

    /**
     * Called after sign so the checksum inside the range from CNTR to the current write position
     * is encrypted too.
     */
    public void encrypt() throws GeneralSecurityException {
        final KeyDescr cipher = getCipher();
        if (cipher == null)
            return;
        process(cipher.cipher, buffer.getPos());
    }

    //----------------------------------- decoder ------------------------------------------

    public void decrypt() throws GeneralSecurityException {
        final KeyDescr cipher = getCipher();
        if (cipher == null) {
            return;
        }
        // The decode buffer is a child holding just this packet, so its end is the end of the
        // ciphered range.
        process(cipher.decipher, buffer.end());
    }

    public abstract void writeHeaderData(TLVBuffer buff) throws EncodingException;

    /**
     * Ciphers from startEncryptedData up to pos into a temporary array and copies it back over the
     * same bytes; the range is CNTR, PCNTR, checksum, data and padding, a whole number of blocks
     * because of PCNTR.
     */
    private void process(Cipher cipher, int pos) throws GeneralSecurityException {
        final byte[] buff = buffer.getBuffer();

        final int start = startEncryptedData.pos;
        final int length = pos - start;
        Tracer.trace("Processing:" + Utils.canonize(buff, start, length));
        Tracer.trace("process offset=" + start + " length=" + length);

        byte[] tmp = new byte[length];
        cipher.doFinal(buff, start, length, tmp, 0);

        System.arraycopy(tmp, 0, buff, start, length);
    }

    /**
     * The header is a leaf in the packet's node tree.
     */
    public Map<String, ? extends TreeNode> childNodes() {
        return Collections.emptyMap();
    }

    public Object value() {
        return this;
    }
}
