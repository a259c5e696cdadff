/*
 * Base for a tag-length-value tree node: it holds a one-byte tag and a display name, and
 * subclasses supply the value bytes through writeData and decodeData. encode writes the tag,
 * reserves a one-byte length child, lets writeData append the value, and then back-fills the
 * length from how far the position moved. decode reads the tag and length, then gives decodeData a
 * child buffer bounded to exactly that many bytes. toByteArray runs encode into an expandable
 * buffer and copies out the written prefix.
 */
package com.sun.tck.bvtool.etsi.tlv;

import com.sun.tck.bvtool.etsi.gsm.ETSITags;
import com.sun.tck.bvtool.tlv.ConstantBundle;
import com.sun.tck.bvtool.tlv.TreeNode;
import com.sun.tck.bvtool.tlv.TreeNodeImpl;
import com.sun.tck.me.utils.Utils;

public abstract class TLV extends TreeNodeImpl implements Encodable {
  public final static byte UNDEFINED = 0;
  
  private byte tag=UNDEFINED;
  
  private TLVPrototypeFactory factory;
  
  protected String name;
  
  protected ConstantBundle constants = new ConstantBundle(false,ETSITags.class);
  
  public TLV() {
    super(null, "TLV");
  }
  
  public void addByte(String name,int byteValue){
    add(name,new TreeNode.Data(name,byteValue));
  }
  
  /**
   * A null name never replaces an existing one, and with no name set the constant bundle's lookup
   * is used; a given name gets the tag appended in hex, e.g. "X" with tag 0xD0 becomes "X(0xd0)".
   */
  protected void setTagInternal(byte tag, String name){
    this.tag=tag;
    if (this.name==null && name==null)
      this.name = constants.find(tag);
    else
      if (name!=null)
        this.name = name+ "(0x"+Integer.toHexString(tag &0xff) + ")";
  }
  
  public void setTag(byte tag, String name) throws EncodingException{
    // Only UNDEFINED (0) may be replaced by any tag; a tag that is already set may only be set
    // again to the same value.
    if (this.tag!=UNDEFINED && this.tag!=tag){
      throw new EncodingException("Inconsistent. Expected tag: 0x"+Integer.toHexString(this.tag & 0xff) + " Found 0x"+Integer.toHexString(tag & 0xff));
    }
    setTagInternal(tag, name);
  }
  
  public TLVPrototypeFactory getFactory(){
    return factory;
  }
  
  public void setFactory(TLVPrototypeFactory factory){
    this.factory = factory;
  }
  
  abstract protected void writeData(TLVBuffer buff) throws Exception;
  
  public byte getTag(){
    return tag;
  }
  
  public void encode(TLVBuffer buff)
    throws EncodingException {
    try{
      buff.write(tag);
      
      // one-byte placeholder for the length, filled in after the data is written
      TLVBuffer lengthPointer = buff.createChild(1);
      writeData(buff);
      // The length is measured from the placeholder child's end, so it counts only the bytes that
      // writeData appended.
      TLVUtils.writeLength(lengthPointer,buff.getPos() - lengthPointer.end());
    }catch(EncodingException e){
      throw e;
    }catch(Exception e){
      throw new EncodingException("Encoding problem:",e);
    }
  }
  
  public abstract void decodeData(TLVPrototypeFactory factory, TLVBuffer in) throws Exception;

  
  public void decode(TLVPrototypeFactory factory,TLVBuffer in) throws EncodingException{
    try{
      // readTag may return a multi-byte value, but the cast keeps only its low 8 bits.
      tag=(byte)TLVUtils.readTag(in);
      int length = TLVUtils.readLength(in);
      // Creating the child also moves in past the value, so a following sibling is read from the
      // right place.
      decodeData(factory,in.createChild(length));
    }catch(EncodingException e){
      throw e;
    }catch(Exception e){
      throw new EncodingException("Can not parse TLV.",e);
    }
  }
  
  public String getName(){
    return name==null?Utils.findName(tag, ETSITags.class):name;
  }
  
  public byte[] toByteArray() throws EncodingException {
    // This buffer is expandable and grows through guarantee; only the prefix up to getPos is
    // copied out.
    TLVBuffer buff = new TLVBuffer(256000);
    encode(buff);
    byte[] retVal=new byte[buff.getPos()];
    System.arraycopy(buff.getBuffer(), 0, retVal, 0, retVal.length);
    return retVal;
  }
  
  public Object value(){
    return this;
  }
  
  protected StringBuffer toStringHeader(){
    return new StringBuffer(getClass().getSimpleName()).append("{Tag=").append(getName());
  }
}
