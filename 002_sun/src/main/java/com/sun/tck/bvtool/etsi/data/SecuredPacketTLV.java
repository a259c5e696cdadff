/*
 * Abstract TLV for secured packets that wraps child TLVs behind a subclass-made header, added as
 * child "command-header". The usual writeData and decodeData are final and empty; encode and
 * decode do the work by driving the header's encoder and decoder in a fixed order. Encoding writes
 * tag and length (or a 2-byte length in compact mode), collects the children's encodings as
 * secured data, lets the header write itself, backfills the length, then signs and encrypts.
 * Decoding reads the length, hands the packet's bytes to the decoder to parse, decrypt and verify,
 * then decodes the inner TLVs as children. init(Card) must come before encode so the header has
 * its keys.
 */
package com.sun.tck.bvtool.etsi.data;

import com.sun.tck.bvtool.etsi.tlv.Encodable;
import com.sun.tck.bvtool.etsi.tlv.EncodingException;
import com.sun.tck.bvtool.etsi.tlv.TLV;
import com.sun.tck.bvtool.etsi.tlv.TLVBuffer;
import com.sun.tck.bvtool.etsi.tlv.TLVPrototypeFactory;
import com.sun.tck.bvtool.etsi.tlv.TLVUtils;
import com.sun.tck.bvtool.tlv.TreeNode;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.me.utils.Tracer;

import java.security.GeneralSecurityException;

/**
 * SecuredPacketTLV is base class for secured command packet TLV messages
 *
 */
public abstract class SecuredPacketTLV extends TLV {
    /**
     * Records the last step finished by encode or decode.
     */
    private enum State {
        CREATED,
        ENCODED,
        SIGNED,
        ENCRYPTED,
        DECRYPTED,
        VERIFYED,
    }

    private State state = State.CREATED;
    protected Header header;
    protected Card card;

    public SecuredPacketTLV() {
        header = createHeader();
        add("command-header", header);
    }

    protected abstract Header createHeader();

    @Override
    protected final void writeData(TLVBuffer buff) throws Exception {
        //data is written by encode()
    }

    /**
     * In compact mode no tag is written or read and the length takes 2 bytes; otherwise a tag and
     * a one-byte length slot are used.
     */
    protected boolean isCompact = true;


    public void setCompactMode(boolean isCompact) {
        this.isCompact = isCompact;
    }

    public void init(Card card) {
        this.card = card;
        header.init(card);
    }

    @Override
    public final void decodeData(TLVPrototypeFactory processor, TLVBuffer in) throws Exception {
        //data is decoded by decode()
    }

    public void decode(TLVPrototypeFactory processor, TLVBuffer in) throws EncodingException {
        // start and pos mark the same spot: start is passed as the signed start, pos bounds the
        // child buffer.
        final TLVBuffer.Position start = in.createPosition();
        final HeaderDecoder decoder = header.decoder();
        TLVBuffer.Position pos = in.createPosition();

        final int length;
        if (isCompact) {
            length = (int) in.read(2);
        } else {
            byte tag = (byte) TLVUtils.readTag(in);
            setTag(tag, null);
            length = TLVUtils.readLength(in);
        }

        final TLVBuffer.Position bufferStart = in.createPosition();

        // The child covers the length field plus its value; in compact mode with length 0x0030 it
        // is 2 + 48 = 50 bytes.
        final TLVBuffer current = in.createChild(pos, length + (bufferStart.pos - pos.pos));
        Tracer.trace("ENCRYPTED-STEP:" + current);

        decoder.setBuffer(current, start, bufferStart);
        decoder.parseHeader();

        try {
            // CNTR, PCNTR and the checksum lie in the ciphered range, so they are parsed only
            // after decrypting.
            decoder.decrypt();

            Tracer.trace("DECRYPTED-STEP:" + current);
            state = State.ENCRYPTED;

            decoder.parseDecryptedHeader();

            decoder.verify();

            final TLVBuffer securedData = decoder.getSecuredData();
            decodeSecuredData(processor, securedData);

            state = State.VERIFYED;
        } catch (GeneralSecurityException e) {
            throw new EncodingException("security configuration error", e);
        } catch(Exception e) {
            // This also catches EncodingException from parsing or verifying and wraps it again.
            throw new EncodingException("Unknown Exception", e);
        }
    }

    /**
     * Reads TLVs until the buffer is empty, each from a prototype chosen by its tag, and adds each
     * as a child.
     */
    protected void decodeSecuredData(TLVPrototypeFactory processor, TLVBuffer buff) throws Exception {
        buff.reset();
        while (buff.available()>0) {
            final TLV tlv = processor.create(TLVUtils.lookupTag(buff));
            tlv.decode(processor, buff);
            add(tlv);
        }
    }

    protected void writeSecuredData(TLVBuffer buff) throws EncodingException {
        for (TreeNode child : childNodes().values()) {
            if (child instanceof Encodable) {
                ((Encodable)child).encode(buff);
            }
        }
    }

    public void encode(TLVBuffer buff) throws EncodingException {
        final HeaderEncoder encoder = header.encoder();
        TLVBuffer.Position startBuffer = buff.createPosition();
        if (!isCompact)
            buff.write(getTag());

        // Length slot reserved now and filled once the body length is known.
        TLVBuffer length = buff.createChild(isCompact?2:1);
        TLVBuffer.Position startBody = buff.createPosition();

        encoder.setBuffer(buff, startBuffer, startBody);

        // making free block for security data.
        final TLVBuffer securedBuff =  new TLVBuffer(1024);
        // Children are written into a 1024-byte scratch buffer, and only the written prefix is
        // copied out.
        writeSecuredData(securedBuff);

        final byte[] bytes = new byte[securedBuff.getPos()];

        System.arraycopy(securedBuff.getBuffer(), 0, bytes, 0, bytes.length);

        // setData must precede write because it fixes PCNTR from the data length.
        encoder.setData(bytes);

        encoder.write(buff);
        Tracer.trace("ENCODED       :"+ buff);

        // Body length runs from after the length field through the padding.
        final int len = buff.getPos() - startBody.pos;

        if (isCompact)
            length.write(len, 2);
        else
            TLVUtils.writeLength(length, len);

        state = State.ENCODED;

        try {
            // Signing comes before encrypting so the checksum covers plaintext and is then
            // ciphered with it.
            encoder.sign();
            state = State.SIGNED;
            Tracer.trace("SIGNED-STEP   :" + buff);
            encoder.encrypt();
            state = State.ENCRYPTED;
            Tracer.trace("ENCRYPTED-STEP:" + buff);
        } catch (GeneralSecurityException e) {
            throw new EncodingException("security configuration error", e);
        }
    }
    
    //Sub-interfaces to divide encoding and decoding
    public static interface Header extends TreeNode {
        void init(Card card);
        int getTAR();
        void setTAR(int tar);
        HeaderDecoder decoder();
        HeaderEncoder encoder();
    }

    /**
     * Called in order setBuffer, setData, write, sign, encrypt by encode.
     */
    public static interface HeaderEncoder {
        void setBuffer(TLVBuffer fullTLV, TLVBuffer.Position start, TLVBuffer.Position data);
        void setData(byte[] bytes);
        void write(TLVBuffer buffer) throws EncodingException;
        void sign() throws GeneralSecurityException, EncodingException;
        void encrypt() throws GeneralSecurityException, EncodingException;
    }

    /**
     * Called in order setBuffer, parseHeader, decrypt, parseDecryptedHeader, verify,
     * getSecuredData by decode.
     */
    public static interface HeaderDecoder {
        void setBuffer(TLVBuffer fullTLV, TLVBuffer.Position start, TLVBuffer.Position data);
        void parseHeader() throws EncodingException;
        void decrypt() throws GeneralSecurityException;
        void parseDecryptedHeader() throws EncodingException;
        void verify() throws GeneralSecurityException, EncodingException;
        TLVBuffer getSecuredData();
    }
}
