package com.sun.tck.bvtool.etsi.tlv;

import com.sun.tck.bvtool.tlv.TreeNode;

/**
 * TLV whose value is a run of TLVs, its children, encoded and decoded in order.
 */
public class ConstructedTLV extends TLV {

  protected void writeData(TLVBuffer out) throws Exception {
    for (TreeNode child : childNodes().values()) {
      if (child instanceof Encodable) {
        ((Encodable) child).encode(out);
      }
    }
  }

  public void decodeData(TLVPrototypeFactory factory, TLVBuffer in) throws Exception {
    while (in.available() > 0) {
      createChild(TLVUtils.lookupTag(in), factory, in);
    }
  }

  /**
   * Decodes the TLV that starts at the position of in, whose tag is given, and adds it.
   */
  public void createChild(long tag, TLVPrototypeFactory processor, TLVBuffer in) throws Exception {
    TLV child = processor.create(tag);
    child.setFactory(processor);
    child.decode(processor, in);
    add(child);
  }
}
