/*
 * Frames a secured command packet as a TLV whose value is produced and consumed by a pluggable
 * Header that a subclass supplies through createHeader, and that init hands the card to. decode
 * reads the length (and tag when not compact), slices out the packet and drives the header's
 * decoder through parse, decrypt, second parse and verify before decoding the plain children.
 * encode serializes the children into a scratch buffer, lets the header's encoder write the
 * packet, back-fills the length, then signs and encrypts.
 */
package com.sun.tck.bvtool.securedpacket;

import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.bvtool.tlv.CardHolder;
import com.sun.tck.bvtool.tlv.Encodable;
import com.sun.tck.bvtool.tlv.EncodingException;
import com.sun.tck.bvtool.tlv.TLV;
import com.sun.tck.bvtool.tlv.TLVBuffer;
import com.sun.tck.bvtool.tlv.TLVPrototypeFactory;
import com.sun.tck.bvtool.tlv.TLVUtils;
import com.sun.tck.bvtool.tlv.TreeNode;
import com.sun.tck.me.utils.Tracer;

import java.security.GeneralSecurityException;

public abstract class SecuredPacketTLV extends TLV implements CardHolder {

    private enum State {

        CREATED, ENCODED, SIGNED, ENCRYPTED, DECRYPTED, VERIFYED
    }
    private State state = State.CREATED;

    protected final void writeData(TLVBuffer buff) throws Exception {
    }

    public final void decodeData(TLVPrototypeFactory processor, TLVBuffer in) throws Exception {
    }
    protected Header header;
    protected Card card;

    /**
     * createHeader is an overridable call made from the constructor, so a subclass implementation
     * runs before that subclass's own field initializers and must not depend on them.
     */
    public SecuredPacketTLV() {
        header = createHeader();
        add("command-header", header);
    }

    protected abstract Header createHeader();
    protected boolean isCompact = true;

    public void init(Card card) {
        this.card = card;
        header.init(card);
    }

    public interface HeaderDecoder {

        void setBuffer(TLVBuffer buffer, TLVBuffer.Position dataStartPos);
        void parseHeader() throws EncodingException;
        void decrypt() throws GeneralSecurityException;
        void parseDecryptedHeader() throws EncodingException;
        void verify() throws GeneralSecurityException, EncodingException;
        TLVBuffer getSecuredData();
    }

    /**
     * encode calls setBuffer, setData and write, back-fills the length, and only then calls sign
     * and encrypt.
     */
    public interface HeaderEncoder {

        void setBuffer(TLVBuffer buffer, TLVBuffer.Position dataStartPos);
        void setData(byte[] data);
        void write() throws EncodingException;
        void sign() throws GeneralSecurityException, EncodingException;
        void encrypt() throws GeneralSecurityException, EncodingException;
    }

    public interface Header extends TreeNode {

        void init(Card card);
        int getTAR();
        void setTAR(int tar);
        HeaderDecoder decoder();
        HeaderEncoder encoder();
    }

    @Override
    public void decode(TLVPrototypeFactory processor, TLVBuffer in) throws EncodingException {
        HeaderDecoder decoder = header.decoder();
        TLVBuffer.Position start = in.createPosition();
        int length;
        if (isCompact) {
            length = (int)in.read(2);
        } else {
            setTag((byte)TLVUtils.readTag(in), null);
            length = TLVUtils.readLength(in);
        }
        TLVBuffer.Position dataStart = in.createPosition();
        // The slice starts at the length (or tag), so the decoder sees the framing bytes plus
        // length bytes of value; dataStart tells it where the value begins.
        TLVBuffer current = in.createChild(start, dataStart.pos() - start.pos() + length);
        Tracer.trace("ENCRYPTED-STEP:" + current);
        decoder.setBuffer(current, dataStart);
        // parseHeader runs outside the try, so its EncodingException reaches the caller as is;
        // everything after it is rewrapped below.
        decoder.parseHeader();
        try {
            decoder.decrypt();
            Tracer.trace("DECRYPTED-STEP:" + current);
            state = State.ENCRYPTED;
            decoder.parseDecryptedHeader();
            decoder.verify();
            TLVBuffer secured = decoder.getSecuredData();
            secured.reset();
            decodeSecuredData(processor, secured);
            state = State.VERIFYED;
        } catch (GeneralSecurityException e) {
            throw new EncodingException("security configuration error", e);
        } catch (Exception e) {
            throw new EncodingException("Unknown Exception", e);
        }
    }

    protected void decodeSecuredData(TLVPrototypeFactory processor, TLVBuffer securedData) throws Exception {
        // Each pass builds a prototype for the tag at the current position and lets it decode
        // itself; the loop ends only once those reads bring the buffer to its end.
        while (securedData.available() > 0) {
            TLV child = processor.create(TLVUtils.lookupTag(securedData));
            child.decode(processor, securedData);
            add(child);
        }
    }

    protected void writeSecuredData(TLVBuffer buff) throws EncodingException {
        // Children are written in the map's iteration order and only if they implement Encodable;
        // the header added by the constructor is itself a child, so it is written here only when
        // its class is Encodable.
        for (TreeNode node : childNodes().values()) {
            if (node instanceof Encodable) {
                Encodable en = (Encodable)node;
                en.encode(buff);
            }
        }
    }

    @Override
    public void encode(TLVBuffer buff) throws EncodingException {
        HeaderEncoder encoder = header.encoder();
        buff = buff.createSharedBlock(buff.createPosition());
        if (!isCompact) {
            buff.write(getTag());
        }
        TLVBuffer lengthBuff = buff.createChild(isCompact ? 2 : 1);
        TLVBuffer.Position startValue = buff.createPosition();
        encoder.setBuffer(buff, startValue);
        TLVBuffer data = new TLVBuffer(1024);
        writeSecuredData(data);
        encoder.setData(TLVUtils.toByteArray(data));
        encoder.write();
        Tracer.trace("ENCODED       :" + buff);
        // Only bytes written after the slot are counted, so tag and slot are excluded; compact
        // form stores the count in two bytes, the other form in the single reserved byte, and sign
        // and encrypt run after it is fixed.
        int length = buff.getPos() - startValue.pos();
        if (isCompact) {
            lengthBuff.write(length, 2);
        } else {
            TLVUtils.writeLength(lengthBuff, length);
        }
        state = State.ENCODED;
        try {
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
}
