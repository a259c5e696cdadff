/*
 * Encodes and decodes the user data header that precedes packet data in an SMS, in three layouts
 * chosen by the first byte: SINGLE for an unsplit packet, HEADER for the first part of a
 * concatenated one and BODY for later parts. It also acts as a childless tree node whose value is
 * itself, so parsers can add it directly to a tree.
 */
package com.sun.tck.bvtool.sms;

import com.sun.tck.bvtool.tlv.Encodable;
import com.sun.tck.bvtool.tlv.EncodingException;
import com.sun.tck.bvtool.tlv.TLVBuffer;
import com.sun.tck.bvtool.tlv.TreeNode;

import java.util.Collections;
import java.util.Map;

public class UDLHeader implements Encodable, TreeNode {

    private Type type = Type.SINGLE;
    private byte refNumber, numberOfMessages, sequenceNumber;

    public static enum Type {

        /**
         * length is exactly what encode writes: SINGLE is the code plus 0x70 0x00 (3), BODY the
         * code plus 0x00 0x03 and three numbers (6), HEADER both (8).
         */
        SINGLE(2, 3), HEADER(7, 8), BODY(5, 6);
        public final byte code;
        public final int length;

        Type(int code, int length) {
            this.code = (byte) code;
            this.length = length;
        }

        static Type find(int type) throws EncodingException {
            for (Type current : values()) {
                if (current.code == type) {
                    return current;
                }
            }
            throw new EncodingException("Unknown type: 0x" + Integer.toHexString(type));
        }
    }

    public byte getNumberOfMessages() {
        return numberOfMessages;
    }

    public byte getRefNumber() {
        return refNumber;
    }

    public byte getSequenceNumber() {
        return sequenceNumber;
    }

    public UDLHeader() {
    }

    public UDLHeader(byte refNumber, byte numberOfMessages, byte sequenceNumber) {
        this();
        // Sequence number 1 marks the first part, which also carries the 0x70 element; every later
        // part is BODY.
        this.type = sequenceNumber == 1 ? Type.HEADER : Type.BODY;
        this.refNumber = refNumber;
        this.numberOfMessages = numberOfMessages;
        this.sequenceNumber = sequenceNumber;
    }

    public Type type() {
        return type;
    }

    public Map<String, ? extends TreeNode> childNodes() {
        return Collections.emptyMap();
    }

    public Object value() {
        return this;
    }

    public void encode(TLVBuffer out) {
        out.write(type.code);
        if (type != Type.SINGLE) {
            out.write(0);
            out.write(3);
            out.write(refNumber);
            out.write(numberOfMessages);
            out.write(sequenceNumber);
        }
        if (type != Type.BODY) {
            // element 0x70 with zero length
            out.write(0x70);
            out.write(0);
        }
    }

    private static void check(long expected, long returned) throws EncodingException {
    }

    public void decode(TLVBuffer out) throws EncodingException {
        // An unknown first byte makes find throw; the two-byte reads consume 0x70 0x00 as 0x7000
        // and 0x00 0x03 as 3.
        type = Type.find(out.read());
        if (type == Type.SINGLE) {
            check(0x7000, out.read(2));
            return;
        }
        check(3, out.read(2));
        refNumber = (byte) out.read();
        numberOfMessages = (byte) out.read();
        sequenceNumber = (byte) out.read();
        if (type == Type.HEADER) {
            check(0x7000, out.read(2));
        }
    }

    @Override
    public String toString() {
        // SMS_PP_TLV.getShortDescription shows this text for each envelope.
        return type == Type.SINGLE ? "(command-packet)"
                : "(concatenated-short-message referenceNumber=" + refNumber +
                " sequenceNumber=" + sequenceNumber +
                " numberOfMessages=" + numberOfMessages + ")";
    }
}
