/*
 * Acts as the terminal toward a card's toolkit layer: it sends TERMINAL PROFILE, wraps command
 * APDUs in SMS-PP ENVELOPE commands, fetches the proactive command the card raises and answers it
 * with a success TERMINAL RESPONSE. When a reply spans several messages, fetchAll joins the parts
 * and decodes them as one response packet. process then reads the header status and, for statuses
 * that allow a retry, adjusts the card's counter, key version or security level so that sendSMS
 * sends again. setCard must be called before sendSMS, and lastAnswer passes the latest
 * acknowledgement answer from fetch to fetchAll.
 */
package com.sun.tck.bvtool.etsi;

import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.DeploymentException;
import com.sun.javacard.cjck.userinterface.FatalException;
import com.sun.javacard.cjck.userinterface.OutOfMemoryOnCardException;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.tck.bvtool.gp.GPCardService;
import com.sun.tck.bvtool.securedpacket.ResponseHeader;
import com.sun.tck.bvtool.securedpacket.ResponsePacket;
import com.sun.tck.bvtool.sms.SMS_PP_TLV;
import com.sun.tck.bvtool.sms.UDLHeader;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.bvtool.tlv.ConstantBundle;
import com.sun.tck.bvtool.tlv.Encodable;
import com.sun.tck.bvtool.tlv.EncodingException;
import com.sun.tck.bvtool.tlv.RawTLV;
import com.sun.tck.bvtool.tlv.TLV;
import com.sun.tck.bvtool.tlv.TLVBuffer;
import com.sun.tck.bvtool.tlv.TLVPrototypeFactory;
import com.sun.tck.me.utils.User;
import com.sun.tck.me.utils.Utils;

import java.util.List;

public class TerminalToSAT {
  private static final byte ZERO = 0;
  
  /**
   * These are paths into the tree built by ProactiveCommandTLV and fetchAll: sendSMS reads the
   * response APDUs, process reads the header, and fetchAll reads the UDL header and the raw
   * response.
   */
  public static final String RESPONSE_APDU_PATH = "SMS-TPDU/response/response-apdus";
  public static final String RESPONSE_HEADER    = "SMS-TPDU/response/command-header";
  public static final String RESPONSE           = "SMS-TPDU/response";
  public static final String UDL_HEADER         = "SMS-TPDU/UDL-HEADER";
  
  /**
   * Set once the user accepts the high-counter warning, so the warning is asked only once;
   * initTerminal clears it.
   */
  private boolean isCounterConfirmed;
  public static final int SW_OK=0x9000;
  
  private GPCardService service;
  private Card          card;
  private User          user = new User(User.NOT_INTERACTIVE);      
  public TerminalToSAT(GPCardService service) {
    this.service = service;
  }
  
  /**
   * A null confirmation means non-interactive. The new user also goes to a card that is already
   * set, and setCard passes it on later, so either call order works.
   */
  public void setUser(User.UserConfirmation confirm) {
    confirm = (confirm == null) ? User.NOT_INTERACTIVE : confirm;
    user = new User(confirm);
    if (card != null) card.setUser(user);
  }
  
  public void setCard (Card card) {
    this.card   = card;
    this.card.setUser(user);
  }
  
  /**
   * If the card answers 0x91xx, the low byte becomes the Le of FETCH. The fetched command is then
   * acknowledged, and the answer to that acknowledgement is returned instead of the profile
   * answer.
   */
  public ResponseAPDU  initTerminal() throws Exception {
    isCounterConfirmed = false;
    user.log("TERMINAL PROFILE");
    CommandAPDU apdu = new CommandAPDU(
        GSMConstants.SIM_CLA,  // class
        GSMConstants.TERMINAL_PROFILE_INS, // INS 
        (byte)0, // P1
        (byte)0, // P2
        Utils.parse("130180020000000000"),  // data: terminal profile
        0 // Le
        ); 
    ResponseAPDU answer = service.sendAPDU(apdu);
    
    if (isProactiveCommand(answer)) {
      int sw = answer.sw();
      // (byte)sw keeps only the low byte, so 0x910B gives Le 0x0B.
      answer = service.sendAPDU(new CommandAPDU(new byte[]{
          GSMConstants.SIM_CLA, 
          GSMConstants.FETCH_INS, (byte)0, (byte)0 , (byte)sw}));
      
      ProactiveCommandTLV tlv = new ProactiveCommandTLV();
      tlv.decode(service.getFactory(), new TLVBuffer(answer.getResponseData()));
      //TODO: evaluate response;
      return service.sendAPDU(createTerminalResponseOK(tlv));
    }
    
    
    return answer;
  }
  
  
  /**
   * Initializes the terminal once per card, then sends until process sees status 0x00. Before each
   * retry it logs the card state and asks the user.
   */
  public List<ResponseAPDU> sendSMS(CommandAPDU... apdus) throws Exception {
    checkInitialization(card);    
    
    ProactiveCommandTLV tlv;
    while(!process(tlv = sendSMSOnce(apdus))) {
      card.logCardInfo();
      user.checkYes("Resending TLV: Continue?");
    }
    
    return (List<ResponseAPDU>) tlv.get(RESPONSE_APDU_PATH); 
  }
  
  private ConstantBundle responseCodes = new ConstantBundle(false, ResponseHeader.class);
  
  /**
   * Clears the card's init flag so that the next sendSMS sends TERMINAL PROFILE again.
   */
  public void powerReset() {
    if (card != null)   
      card.isInitalized = false;
  }
  
  
  /**
   * Returns true only for status 0x00. Statuses that change card state, and 0x08, which first
   * waits about two seconds, return false so that sendSMS resends. Statuses 0x07 and 0x09 confirm
   * the counter and then throw, and an unknown status or a missing header also throws.
   */
  private boolean process(ProactiveCommandTLV apdu) throws CardProxyException {  
    ResponseHeader header = (ResponseHeader) apdu.get(RESPONSE_HEADER);
    if (header != null) {
      user.log("Response-Code:"+responseCodes.find(header.status()));
      
      switch(header.status()) {
        case 0x00:
          card.confirmCounter();
          return true;
          
        case 0x01:  
        case 0x04:  
        case 0x05:
        case 0x06:  card.changeKeyVersion(); return false;
        case 0x02:  card.increaseCounter(); return false;
        case 0x03:  card.decreaseCounter(); return false;
        case 0x07:  
          card.confirmCounter();
          throw new OutOfMemoryOnCardException();
          
        case 0x08:  
          card.confirmCounter();
          sleep(); 
          return false;
        case 0x09: 
          card.confirmCounter();
          throw new FatalException(FatalException.Scope.Card, "TAR is not supported");
        case 0x0A: card.increaseSecurityLevel(); return false;
        default: throw new DeploymentException("Unknown status:"+header.status());
      }
   
    } else {
      throw new DeploymentException("Can not find Response Header");
    }
    
  }
  
  private Object monitor = new Object();
  
  private ResponseAPDU lastAnswer;
  /**
   * Waits up to 2000 ms on a private monitor; an interrupt ends the wait early and is ignored.
   */
  private void sleep() {
    try       { 
      synchronized (monitor) {
        monitor.wait(2000);
      }
    }  catch (InterruptedException e) {}
  }

  
  /**
   * A SINGLE message is returned as fetched. Otherwise the response bytes of each part are
   * appended, starting after the part already fetched, while lastAnswer still shows a pending
   * command; with three messages the loop runs for i = 1 and 2. The joined bytes are decoded as
   * one ResponsePacket and added under SMS-TPDU as "response".
   */
  private ProactiveCommandTLV fetchAll(Card card, int le) 
    throws CardProxyException, EncodingException
  {
    ProactiveCommandTLV header = fetch(card, le);
    UDLHeader udlHeader = (UDLHeader) header.get(UDL_HEADER);
    if (udlHeader.type() ==  UDLHeader.Type.SINGLE) return header;

    
    udlHeader.getRefNumber();
    int from = 1;
    int messagesCount = 0xFF & udlHeader.getNumberOfMessages();
    
    TLVBuffer data = new TLVBuffer(2048);      
    data.write((byte[])header.get(RESPONSE));
    
    for(int i = from; i < messagesCount; i++) {
      if (isProactiveCommand(lastAnswer)) {
        ProactiveCommandTLV current = fetch(card, 0xFF & lastAnswer.sw());        
        data.write((byte[])current.get(RESPONSE));
      } else {
       break; 
      }
    }
    
    TLV parent = (TLV) header.get("SMS-TPDU");
    
    System.out.println("DATA="+Utils.canonize(data.getBuffer(), 0, data.getPos()));
    data.reset();
    ResponsePacket pack = new ResponsePacket(true); 
    pack.decode(header.getFactory(), data);
    parent.add("response", pack);
    
    return header;
  }
  
  /**
   * Sends FETCH with the given Le and acknowledges the command at once. The answer to that
   * acknowledgement stays in lastAnswer, so fetchAll can tell whether another command is pending.
   */
  private ProactiveCommandTLV fetch(Card card, int le) 
    throws CardProxyException, EncodingException
  {
    user.log("FETCH PROACTIVE COMMAND");
    ResponseAPDU answer = service.sendAPDU(new CommandAPDU(new byte[]{GSMConstants.SIM_CLA, GSMConstants.FETCH_INS, (byte)0, (byte)0 , (byte)le}));
    ProactiveCommandTLV tlv = new ProactiveCommandTLV();
    
    byte[] data = answer.getResponseData();
    
    log("GET SMS RESPONSE:"+Utils.canonize(data));
    tlv.decode(new TLVPrototypeFactory(card), new TLVBuffer(data));
    
    log("TERMINAL RESPONSE OK");
    lastAnswer = service.sendAPDU(createTerminalResponseOK(tlv));
    return tlv;
  }
  
  private ProactiveCommandTLV sendSMSOnce(CommandAPDU... apdus)throws CardProxyException {
    try {
      int counter = card.getCounter();
      card.logCardInfo();
      // Above 0x1000 (4096), the user is asked once before going on.
      if (counter > 0x1000 && ! isCounterConfirmed) {
        user.checkYes(
            "!!!WARNING: Counter is too high. It might block the card prematurely. Are you sure?");
        isCounterConfirmed = true;
      }
      
      int length = 104;
      List<SMS_PP_TLV> smsList = SMS_PP_TLV.create(card, length, apdus);
      for(SMS_PP_TLV sms : smsList) {
        user.log("SEND SMS: "+sms.getShortDescription());
        ResponseAPDU answer = service.sendAPDU(new CommandAPDU( GSMConstants.SIM_CLA, GSMConstants.ENVELOPE_INS, ZERO, ZERO, sms.toByteArray(), ZERO));
      
        // The first envelope answered with 0x91xx stops the loop, so later envelopes are not sent
        // in this attempt; if no envelope gets that answer, the attempt throws.
        if (isProactiveCommand(answer)) {
          return fetchAll(card, answer.sw() & 0xFF);
        }
      }
      throw new DeploymentException("there is no expected proactive command");
    } catch( EncodingException e) {
      throw new DeploymentException("Can not create or parse TLV", e);
    }
  }

  /**
   * Marks the card initialized only when the final answer is exactly 0x9000; otherwise check
   * throws, and the next sendSMS tries again.
   */
  private void checkInitialization(Card card) throws Exception {
    if (card.isInitalized) return;
    ResponseAPDU apdu = initTerminal();
    check(apdu, SW_OK);
    card.isInitalized = true;
  }
  
  /**
   * Only the status word is masked, so expected must have no bits outside the mask; sw 0x9120 with
   * mask 0xFF00 matches expected 0x9100.
   */
  private static boolean compare(ResponseAPDU apdu, int expected, int mask) {
    int sw = apdu.sw();
    return (sw & mask & 0xFFFF) == (expected & 0xFFFF);
  }

  private static void check(ResponseAPDU apdu, int expected) 
    throws EncodingException 
  {
    check(apdu, expected, 0xFFFF);
  }
  
                          
  private static void check(ResponseAPDU apdu, int expected, int mask) 
      throws EncodingException 
  {
    if (!compare(apdu, expected, mask)) {
      throw new EncodingException("Incorrect sw:0x"+Integer.toHexString(apdu.sw()));
    }
  }

  /**
   * 0x91xx means a proactive command is pending, with its length in the low byte.
   */
  private static boolean isProactiveCommand(ResponseAPDU answer) {
    return 0x9100 == (0xFF00 & answer.sw());
  }

  /**
   * Builds a success TERMINAL RESPONSE from three parts: the command's own command-details object
   * echoed back, device identities 82 02 82 81 (terminal to UICC, as getDeviceIdentity maps them),
   * and a result object with tag 0x83 built from "00". The decoded command must have a
   * command-details child.
   */
  private static CommandAPDU createTerminalResponseOK(ProactiveCommandTLV command) 
    throws EncodingException 
  {
    TLVBuffer data = new TLVBuffer(256);
    
    ((Encodable) command.get("command-details")).encode(data);
    data.write(0x82028281L, 4); //device identity tag  
    new RawTLV((byte)0x83, "00").encode(data);  
                
    byte[] bytes = new byte[data.getPos()];
    System.arraycopy(data.getBuffer(), 0, bytes, 0, bytes.length);
    return new CommandAPDU((byte)0x80, //cla
           (byte)0x14,     //ins
           (byte)0,        //p1
           (byte)0,        //p2
           bytes,
           (byte)0);
  }
  
  /**
   * Prints to the service's output stream rather than through user.log.
   */
  private void log(Object msg) {
    service.out.println(msg);
  }
}
