/*
 * Builds nested TLV encodings in one pass. startTag writes a tag and then, as startLV does, pushes
 * a one-byte length placeholder onto a stack. end pops the innermost entry and fills in its length
 * from the bytes written since. Value bytes go directly into the buffer returned by out().
 * toByteArray first closes any entries still open, innermost first.
 */
package com.sun.tck.bvtool.etsi.tlv;

import com.sun.tck.me.utils.Utils;

import java.util.ArrayList;

public class TLVEncoder {
  private TLVBuffer out;
  
  public TLVEncoder(int length){
    // guarantee grows this array as writes pass its length, as main does starting from 8 bytes.
    out=new TLVBuffer(new byte[length]);
  }
  
  private static class StackEntry{
    TLVBuffer length;
    String name;
    StackEntry(String name,TLVBuffer length){
      this.name=name;
      this.length=length;
    }
  }
  
  private ArrayList<StackEntry> stack=new ArrayList<StackEntry>();
  
  public void startLV(String name) throws EncodingException {
    stack.add(new StackEntry(name, out.createChild(1)));
  }
  
  public void startTag(int tag) throws EncodingException {
    startTag(tag,null);
  }
  
  public void startTag(int tag, String name) throws EncodingException {
    out.write(tag);
    startLV(name);
  }
  
  public void end() throws EncodingException {
    end(null);
  }
  
  public void end(String name) throws EncodingException {
    if (stack.isEmpty())
      throw new EncodingException("Stack is empty.");
    StackEntry entry= stack.get(stack.size() - 1);
    // The name is compared only when one is given; a null name pops any entry.
    if (name!=null && !name.equals(entry.name))
      throw new EncodingException("Tag mismatch: Expected " + name + " Found " + entry.name);
    stack.remove(stack.size()-1);
    // The length covers the bytes between the placeholder's end and the current position,
    // including nested TLVs already closed.
    TLVUtils.writeLength(entry.length, out.getPos() - entry.length.end());
  }
  
  public TLVBuffer out(){
    return out;
  }
  
  public void close() throws EncodingException {
    // Each end call removes one entry, so this empties the stack.
    for(int i= stack.size() -1 ; i>=0; i--)
      end(null);
  }
  
  public byte[] toByteArray() throws EncodingException {
    close();
    byte[] retVal=new byte[out.getPos()];
    System.arraycopy(out.getBuffer(),0,retVal,0,retVal.length);
    return retVal;
  }
  
  public String toString(){
    return "(TLVEncoder isFinalized="+stack.isEmpty()+ " data="+Utils.canonize(out.getBuffer(),0,out.getPos())+ ')';
  }
  
  /**
   * Nests 0xF1 > 0xF2 > 0xE2, then an untagged length-value and tag 0xF3 inside 0xF1, and closes
   * everything with explicit end calls.
   */
  public static void main(String[] args) throws Exception{
    TLVEncoder out=new TLVEncoder(8);
    
    out.startTag(241);
    out.startTag(242);
    out.out().write(0x01020304,4);
    out.startTag(0xe2);
    out.out().write(0x01020304,4);
    out.out().write(5);
    out.end();
    out.end();
    out.startLV(null);
    
    out.out().write(0x111222334dL, 5);
    out.end();
    
    out.startTag(243);
    out.out().write(new byte[]{0x21,0x22,0x23,0x24});
    out.end();
    out.end();
    System.out.println(Utils.canonize(out.toByteArray()));
  }
}
