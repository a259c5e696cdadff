/*
 * Decodes a proactive command object, tag 0xD0, into a tree of named children that callers look up
 * by path. The createChild override takes one inner object from the buffer per call and turns
 * known tags into readable values. Command details and device identities become text through the
 * tables here, an SMS TPDU goes to SMSParser, and items get numbered names. TerminalToSAT later
 * reads the "command-details" and "SMS-TPDU/..." children.
 */
package com.sun.tck.bvtool.etsi;

import com.sun.tck.bvtool.sms.SMSParser;
import com.sun.tck.bvtool.tlv.ConstantBundle;
import com.sun.tck.bvtool.tlv.ConstructedTLV;
import com.sun.tck.bvtool.tlv.RawTLV;
import com.sun.tck.bvtool.tlv.TLVBuffer;
import com.sun.tck.bvtool.tlv.TLVPrototypeFactory;
import com.sun.tck.bvtool.tlv.TLVUtils;
import com.sun.tck.bvtool.tlv.TreeNode;

public class ProactiveCommandTLV extends ConstructedTLV {
  /**
   * Maps the type-of-command byte to its name. As a field initializer it exists before the
   * constructor body runs.
   */
  private ConstantBundle details = createDetailsBundle();

  public ProactiveCommandTLV() {
    constants.setAddRequired(true);
    setTagInternal(ETSITags.ProactiveSIMcommandTag, null);
  }

  private ConstantBundle createDetailsBundle() {
    ConstantBundle retVal = new ConstantBundle(false, null);

    retVal.register(0x01, "REFRESH");
    retVal.register(0x02, "MORE TIME");
    retVal.register(0x03, "POLL INTERVAL");
    retVal.register(0x04, "POLLING OFF");
    retVal.register(0x05, "SET UP EVENT LIST");
    retVal.register(0x10, "SET UP CALL");
    retVal.register(0x11,
        "Reserved for GSM/3G (SEND SS)");
    retVal.register(0x12,
        "Reserved for GSM/3G (SEND USSD)");
    retVal.register(0x13, "SEND SHORT MESSAGE");
    retVal.register(0x14, "SEND DTMF");
    retVal.register(0x15, "LAUNCH BROWSER");
    retVal.register(0x20, "PLAY TONE");
    retVal.register(0x21, "DISPLAY TEXT");
    retVal.register(0x22, "GET INKEY");
    retVal.register(0x23, "GET INPUT");
    retVal.register(0x24, "SELECT ITEM");
    retVal.register(0x25, "SET UP MENU");
    retVal.register(0x26, "PROVIDE LOCAL INFORMATION");
    retVal.register(0x27, "TIMER MANAGEMENT");
    retVal.register(0x28, "SET UP IDLE MODE TEXT");
    retVal.register(0x30, "PERFORM CARD APDU");
    retVal.register(0x31, "POWER ON CARD");
    retVal.register(0x32, "POWER OFF CARD");
    retVal.register(0x33, "GET READER STATUS");
    retVal.register(0x34, "RUN AT COMMAND");
    retVal.register(0x35, "LANGUAGE NOTIFICATION");
    retVal.register(0x40, "OPEN CHANNEL");
    retVal.register(0x41, "CLOSE CHANNEL");
    retVal.register(0x42, "RECEIVE DATA");
    retVal.register(0x43, "SEND DATA");
    retVal.register(0x44, "GET CHANNEL STATUS");
    retVal.register(0x45, "SERVICE SEARCH");
    retVal.register(0x46, "GET SERVICE INFORMATION");
    retVal.register(0x47, "DECLARE SERVICE");
    retVal.register(0x81,
        "End of the proactive session not applicable");
    return retVal;

  }
  
  /**
   * Counts the items this instance decodes so each gets a distinct name: the first is item-0, the
   * next item-1.
   */
  private int itemCount = 0;
  
  @Override
  public void createChild(long tag, TLVPrototypeFactory processor, TLVBuffer in) throws Exception {
    // The tag arrives as a parameter, so the tag bytes read here are dropped; they are read so
    // that the length field comes next.
    TLVUtils.readTag(in);
    int length  = TLVUtils.readLength(in);
    byte[] data = in.readArray(length);
        
    String name = null;
    RawTLV retVal = new RawTLV((byte)tag, data);
    retVal.setFactory(processor);
    retVal.setTag((byte)tag, null);
    // Clearing bit 7 lets one case match a tag with or without the comprehension-required flag;
    // for example, both 0x81 and 0x01 select command details.
    byte canonical = (byte) (0x7F & tag);
    switch(canonical) {
    case ETSITags.CommandDetailsTag:
      // Command details need at least three value bytes (number, type, qualifier), and device
      // identity needs two; shorter data ends in an index exception.
      retVal.add("command-number", new TreeNode.Data("command-number", data[0]));
      retVal.add("type-of-command", new TreeNode.Value("type-of-command", details.find(data[1]))); 
      // The qualifier text is chosen from the qualifier byte alone, using the REFRESH wording,
      // whatever the command type is.
      retVal.add("command-qualifier", new TreeNode.Value("command-qualifier", getCommandQualifier(data[2])));
      name = "command-details";
      break;
    case ETSITags.DeviceIdentityTag:
      retVal.add("source",       new TreeNode.Value("source", getDeviceIdentity(data[0])));
      retVal.add("destination",  new TreeNode.Value("destination", getDeviceIdentity(data[1])));
      name = "device-identity";
      break;
    case ETSITags.AlphaIdentifierTag:
      retVal.add("identifier", new TreeNode.Data("identifier=", data));

      name = "alpha-identifier";
      break;
    case ETSITags.SMS_TPDU_Tag:
      SMSParser.initSMS(retVal, data);
      name = "SMS-TPDU";
      break;
    case ETSITags.ItemTag:
      retVal = new RawTLV((byte)tag, data);
      name = "item-"+(itemCount++);
      break;
    // Any other tag is kept as a raw object under a null name.
    default:
      name = null;
    }
    
    add(name, retVal);
    
    
  }
  
  /**
   * Masking with 0xFF makes sign-extended bytes positive, so a -1 argument matches case 0xFF. An
   * unlisted value gives unpadded hex, so 0x09 becomes "Unknown:9".
   */
  public static String getCommandQualifier(int val) {
    switch(val & 0xFF) {
    case 0x00: return "NAA Initialization and Full File Change Notification";
    case 0x01: return "File Change Notification";
    case 0x02: return "NAA Initialization and File Change Notification";
    case 0x03: return "NAA Initialization";
    case 0x04: return "UICC Reset";
    case 0x05: return "NAA Application Reset, only applicable for a 3G platform";
    case 0x06: return "NAA Session Reset, only applicable for a 3G platform";
    case 0x07: return "reserver (07)";
    case 0xFF: return "reserved (FF)";
    default:
      return "Unknown:"+Integer.toHexString(val & 0xFF);
    }
  }
    
  /**
   * Card readers 0x10–0x17 and channels 0x21–0x27 are numbered by their low nibble, so 0x13 gives
   * reader #3 and 0x25 gives channel #5.
   */
  public static String getDeviceIdentity(int val) {
    switch(val & 0xFF) {
    case 0x01: return "Keypad";
    case 0x02: return "Display";
    case 0x03: return "Earpiece";
    case 0x10:
    case 0x11:
    case 0x12:
    case 0x13:
    case 0x14:
    case 0x15:
    case 0x16:
    case 0x17:
      return "Additional Card Reader #"+(val & 0x0F);

    case 0x21:
    case 0x22:
    case 0x23:
    case 0x24:
    case 0x25:
    case 0x26:
    case 0x27:
      return "Channel #"+(val & 0x0F); 
    case 0x81:  return "UICC";
    case 0x82:  return "terminal";
    case 0x83:  return "network";
    default:
      return "Reserver: 0x"+Integer.toHexString(val & 0xFF);
    }
  }
}
