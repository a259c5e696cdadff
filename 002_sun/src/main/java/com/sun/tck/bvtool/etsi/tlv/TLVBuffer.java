/*
 * Cursor-based byte buffer for encoding and decoding TLV data. Child buffers are windows on one
 * shared byte array, bounded by start and end Positions. Every Position made by createPosition
 * goes into a list that parents and children share, so expand can shift all of them when bytes are
 * inserted at a window's end. Writes grow the array through guarantee, which records the highest
 * position reached; reads are checked against the window bounds. createChild carves out a window
 * at the current position and moves the parent past it, which is how length placeholders are
 * reserved.
 */
package com.sun.tck.bvtool.etsi.tlv;

import com.sun.tck.me.utils.Utils;

import java.util.ArrayList;

public class TLVBuffer{
  private Ref data;
  
  public TLVBuffer(String string) {
    this(Utils.parse(string));
  }
  
  /**
   * Shared holder, so when guarantee swaps in a larger array every buffer using this Ref sees it;
   * upperBound only ever grows.
   */
  private static class Ref{
    public byte[] ref;
    public int upperBound;
    
    public Ref(byte[] ref,int upperBound){
      this.ref =ref;
      this.upperBound=upperBound;
    }
    public void setPos(int val){
      this.upperBound=Math.max(upperBound,val);
    }
  }
  
  private Position counter;
  
  private ArrayList<Position> pointers=new ArrayList<Position>();
  
  public TLVBuffer(int length){
    this(new byte[length],0,length);
    isExpandable=true;
  }
  public static class Position{
    public int pos;
    public TLVBuffer buff;
    public Position(TLVBuffer buff, int pos){
      this.buff=buff;
      this.pos =pos;
    }
    /**
     * The range check runs on the position before it advances.
     */
    public void write(int val) throws EncodingException{
      buff.check(pos);
      buff.guarantee(pos+1);
      buff.data.ref[pos++] = (byte)val;
    }
    public int read(int val) throws EncodingException{
      buff.check(pos);
      return buff.data.ref[pos++] & 0xff;
    }
  }
  public Position createPosition(){
    return createPosition(getPos());
  }
  public Position createPosition(int pos){
    Position retVal =new Position(this,pos);
    pointers.add(retVal);
    return retVal;
  }
  
  public TLVBuffer(byte[] data){
    this(data,0,data.length);
    isExpandable=false;
  }
  
  private Position start, end;
  
  private TLVBuffer(TLVBuffer parent,Position start,Position end ){
    this.data =parent.data;
    this.start=start;
    this.end=end;
    // Shared before the counter is made, so expand moves the child's counter too.
    this.pointers=parent.pointers;
    counter=createPosition(start.pos);
    isExpandable=parent.isExpandable;
  }
  
  public TLVBuffer(byte[] data,int offset,int length){
    // upperBound starts at the array length, so expand always grows the array beyond the original
    // contents.
    this.data=new Ref(data,data.length);
    start=createPosition(offset);
    end=createPosition(offset+length);
    counter=createPosition(offset);
    isExpandable=false;
  }
  
  public byte[] getBuffer(){
    return data.ref;
  }
  
  public int getPos(){
    return counter.pos;
  }
  
  public int start(){
    return start.pos;
  }
  
  public int end(){
    return end.pos;
  }
  
  public void reset() throws EncodingException{
    setPosTo(start());
  }
  
  /**
   * The child spans start to start+length, and its counter starts at this buffer's position, which
   * must lie inside that span. This buffer then jumps to the child's end: with the counter at 10,
   * createChild(4) gives the window 10..14 and leaves the parent at 14.
   */
  public TLVBuffer createChild(Position start,int length) throws EncodingException {
    TLVBuffer retVal= new TLVBuffer(this,start,createPosition(start.pos+length));
    retVal.pointers=this.pointers;
    
    retVal.check(getPos());
    retVal.counter.pos=getPos();
    
    counter.pos=retVal.end();
    return retVal;
  }
  
  public TLVBuffer createChild(int length) throws EncodingException {
    return createChild(createPosition(), length);
  }
  
  public void guarantee(int upperPos){
    // upperBound is recorded before the early return, so it tracks the reach even when no growth
    // is needed.
    data.setPos(upperPos);
    if (upperPos<=data.ref.length)
      return;
    // The new size is the larger of 1.5 times the current size and the request plus 128, e.g. a
    // 100-byte array asked for 120 becomes max(150, 248) = 248.
    int newLength = Math.max((int)(data.ref.length*1.5),upperPos + 128);
    byte[] increased = new byte[newLength];
    System.arraycopy(data.ref,0,increased,0,data.ref.length);
    data.ref=increased;
  }
  
  
  public int write(int b){
    guarantee(counter.pos+1);
    data.ref[counter.pos++]=(byte)b;
    return counter.pos;
  }
  
  public int write(byte[] data){
    return write(data,0,data.length);
  }
  
  public int write(byte[] data, int offset, int length){
    guarantee(counter.pos + length);
    System.arraycopy(data,offset,this.data.ref,counter.pos,length);
    counter.pos+=length;
    return counter.pos;
  }
  
  /**
   * Writes the low length bytes big-endian from the last byte backwards, e.g. 0x111222334d with
   * length 5 stores 11 12 22 33 4D.
   */
  public int write(long data, int length){
    guarantee(counter.pos + length);
    for(int i=length - 1; i>=0; i--){
      this.data.ref[counter.pos + i] = (byte)data;
      data >>= 8;
    }
    counter.pos+=length;
    return counter.pos;
  }
  
  public int skip(int length) throws EncodingException {
    guarantee(getPos()+length);
    check(getPos()+length);
    counter.pos+=length;
    return counter.pos;
  }
  
  /**
   * pos equal to end is accepted, because reads check the position just past the last byte they
   * consume.
   */
  private void check(int pos) throws EncodingException {
    if (pos<start.pos || pos>end.pos)
      throw new EncodingException(pos + " is not in range from " + start.pos+  " inclusive to " + end.pos + " exclusive");
  }
  
  public void setPosTo(int pos) throws EncodingException {
    check(pos);
    counter.pos=pos;
  }
  
  private boolean isExpandable;
  
  /**
   * Opens increment bytes at this window's end: the array grows past upperBound, bytes from end
   * onward shift up, and every shared Position at or beyond end moves, including this window's own
   * end. With end 12 and increment 2, bytes from 12 move to 14, and positions of 12 or more gain
   * 2.
   */
  public void expand(int increment) throws EncodingException {
    if (increment<0)
      throw new EncodingException("Increment should be positive");
    guarantee(data.upperBound + increment);
    int at=end.pos;
    System.arraycopy(data.ref,at,data.ref,at+increment,data.ref.length - at - increment);
    for(Position p: pointers)
      if (p.pos>=at)
        p.pos+=increment;
  }
  
  public byte[] readArray(int length) throws EncodingException {
    check(getPos() + length);
    byte[] retVal=new byte[length];
    System.arraycopy(data.ref,counter.pos,retVal,0,length);
    counter.pos+=length;
    return retVal;
  }
  
  public int read() throws EncodingException {
    check(getPos()+1);
    int retVal= 0xff & data.ref[counter.pos++];
    return retVal;
  }
  
  public long read(int length)
    throws EncodingException {
    // The range is checked before any byte is consumed; bytes combine big-endian, so 01 02 reads
    // as 0x0102.
    check(getPos() + length);
    long retVal=0;
    for(int i=0;i<length;i++)
      retVal = (retVal << 8) | read();
    return retVal;
  }
  public int available(){
    return end()-counter.pos;
  }
  public String toString(){
    // At most 65 bytes from the window start are shown.
    return "TLVBuffer:"+Utils.canonize(data.ref,start(),Math.min(65,end()-start()));
  }
}
