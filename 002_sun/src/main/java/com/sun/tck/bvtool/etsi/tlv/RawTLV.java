package com.sun.tck.bvtool.etsi.tlv;

import com.sun.tck.me.utils.Utils;

/**
 * TLV whose value is kept as plain bytes.
 */
public class RawTLV extends TLV {
  protected byte[] data;

  /**
   * For TLVPrototypeFactory.create; the tag and the data come from decode.
   */
  public RawTLV() {
  }

  public RawTLV(byte tag, byte[] data) {
    setTagInternal(tag, null);
    this.data = data;
  }

  /**
   * The value given as hex digits, e.g. "80 8967".
   */
  public RawTLV(byte tag, String data) {
    this(tag, Utils.parse(data));
  }

  protected void writeData(TLVBuffer out) {
    out.write(data);
  }

  public void decodeData(TLVPrototypeFactory factory, TLVBuffer in) throws Exception {
    data = in.readArray(in.available());
  }

  protected StringBuffer toStringHeader() {
    return super.toStringHeader().append(" Value=0x").append(Utils.canonize(data));
  }
}
