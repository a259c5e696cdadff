/*
 * Reads BER tags and lengths from a TLVBuffer and writes lengths back into a reserved length slot.
 */
package com.sun.tck.bvtool.etsi.tlv;

/**
 * The tag and length coding of com.sun.tck.bvtool.tlv.TLVUtils for the buffers of this layer;
 * the methods without a buffer are inherited from it.
 */
public class TLVUtils extends com.sun.tck.bvtool.tlv.TLVUtils {

  public static long readTag(TLVBuffer in) throws EncodingException {
    int c = in.read();
    long tag = c;
    // Low five bits all set mean more tag bytes follow, until one has bit 8 clear: 9F 70 gives tag
    // 0x9F70.
    if ((c & 0x1F) == 0x1F) {
      do {
        c = in.read();
        tag = (tag << 8) | c;
      } while ((c & 0x80) != 0);
    }
    return tag;
  }

  public static long lookupTag(TLVBuffer in) throws EncodingException {
    int pos = in.getPos();
    long tag = readTag(in);
    // Moves back so the child's own decode reads the tag again.
    in.setPosTo(pos);
    return tag;
  }

  public static int readLength(TLVBuffer in) throws EncodingException {
    int length = in.read();
    // Rejects the indefinite form 0x80 and more than four length bytes; 82 01 00 gives 256.
    if (length > 0x84 || length == 0x80) {
      throw new EncodingException("Unsupported length form: 0x" + Integer.toHexString(length));
    } else if (length > 0x80) {
      length = (int) in.read(length & 0x7F);
    }
    // A four-byte length can overflow int and turn negative.
    if (length < 0 || length > in.available()) {
      throw new EncodingException("Length " + length + " exceeds the " + in.available() + " bytes left");
    }
    return length;
  }

  public static void writeLength(TLVBuffer slot, int length) throws EncodingException {
    int size = lengthSize(length);
    slot.reset();
    if (size > slot.available()) {
      slot.expand(size - slot.available());
    }
    // In the long form the first byte is 0x80 plus the count of length bytes.
    if (size > 1) {
      slot.write(0x80 | (size - 1));
    }
    slot.write(length, size > 1 ? size - 1 : 1);
  }
}
