/*
 * Maps one-byte tags to TLV classes and instantiates them. The constructor registers the known
 * data and proactive-command classes; unregistered tags fall back to RawTLV when bit 0x20 is clear
 * and ConstructedTLV when it is set. create(long) makes the instance, optionally swaps its
 * constant bundle, sets its tag, and for a SecuredPacketTLV passes in the card and turns compact
 * mode off. The card used is the one given to the constructor or to setCard before create runs.
 */
package com.sun.tck.bvtool.etsi.tlv;

import com.sun.tck.bvtool.etsi.data.CAPDUTLV;
import com.sun.tck.bvtool.etsi.data.CommandPacket;
import com.sun.tck.bvtool.etsi.data.CommandScriptingTemplate;
import com.sun.tck.bvtool.etsi.data.RAPDUTLV;
import com.sun.tck.bvtool.etsi.data.ResponsePacket;
import com.sun.tck.bvtool.etsi.data.ResponseScriptingTemplate;
import com.sun.tck.bvtool.etsi.data.SecuredPacketTLV;
import com.sun.tck.bvtool.etsi.gsm.ProactiveCommandTLV;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.bvtool.tlv.ConstantBundle;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class TLVPrototypeFactory{
  private Card card;
  
  public TLVPrototypeFactory(){
    this(null);
  }
  public TLVPrototypeFactory(Card card){
    this.card=card;
    registerClass((byte) 0xaa, CommandScriptingTemplate.class);
    registerClass((byte) 0x01, CommandPacket.class);
    registerClass((byte) 0x22, CAPDUTLV.class);
    registerClass((byte) 0x23, RAPDUTLV.class);
    registerClass((byte) 0xab, ResponseScriptingTemplate.class);
    registerClass((byte) 0x02, ResponsePacket.class);
    registerClass((byte)0xd0, ProactiveCommandTLV.class);
  }
  
  /**
   * Keys are unsigned tag values, so (byte)0xaa is stored under 170, not -86.
   */
  private HashMap<Integer, Class> prototypes=new HashMap<Integer, Class>();
  
  public void setCard(Card card){
    this.card=card;
  }
  public TLV create(Class cl) throws InstantiationException, InvocationTargetException, IllegalAccessException{
    if (cl==null)
      return null;
    // newInstance needs an accessible no-argument constructor on the class.
    TLV tlv=(TLV)cl.newInstance();
    if (tlv instanceof SecuredPacketTLV)
      ((SecuredPacketTLV)tlv).init(card);
    return tlv;
  }
  public void registerClass(byte tag,Class cl){
    prototypes.put(new Integer(0xff & tag),cl);
  }
  public long readTag(TLVBuffer in) throws EncodingException{
    long l=0L;
    int c=in.read();
    // When the low five bits are all set, only the following bytes form the result, e.g. 1F 81 05
    // gives (1<<7)|5 = 133.
    if ((c & 0x1F)==0x1f){
      // multi-byte tag: following bytes carry 7 bits each, high bit marks continuation
      do{
        c=in.read();
        l <<= 7;
        l|= (c & 0x7f);
      }while((c & 0x80)!=0);
      return l;
    }
    return c;
  }
  
  
  public TLV create (long tag) throws InstantiationException, InvocationTargetException, IllegalAccessException, EncodingException{
    return create(tag,null);
  }
  public TLV create (long tag, ConstantBundle constants) throws InstantiationException, InvocationTargetException, IllegalAccessException, EncodingException{
    // Only the low byte of the tag is used, for both the lookup and setTag; setTag throws if the
    // new instance already holds a different tag.
    TLV tlv=create(find((byte)tag));
    if (constants!=null)
      tlv.constants=constants;
    tlv.setTag((byte)tag,null);
    if (tlv instanceof SecuredPacketTLV){
      ((SecuredPacketTLV)tlv).init(card);
      ((SecuredPacketTLV)tlv).setCompactMode(false);
    }
    return tlv;
  }
  
  private Class find(byte tag){
    Class retVal= prototypes.get(new Integer(0xff & tag));
    if (retVal!=null)
      return retVal;
    // Bit 0x20 is the BER constructed-encoding flag.
    return (tag & 0x20)==0? RawTLV.class: ConstructedTLV.class;
  }
  
}
