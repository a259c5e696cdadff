/*
 * Acts as a GlobalPlatform card service whose card-manager commands travel as SMS through a
 * TerminalToSAT channel, bundling several command APDUs per exchange unless chaining is switched
 * off. setCard or setCardTerminal must supply a card before commands are sent, and that card is
 * shared by the TLV parser, the SMS channel and the card field. If installing a CAP file over
 * chained SMS raises a DeploymentException, installation is retried with single SMS. Reset deletes
 * every installed package unless cleanup was disabled at init.
 */
package com.sun.tck.bvtool.gp;

import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.DeploymentException;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.tck.bvtool.etsi.TerminalToSAT;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;
import com.sun.tck.bvtool.tlv.EncodingException;
import com.sun.tck.bvtool.tlv.TLVEncoder;
import com.sun.tck.bvtool.tlv.TLVPrototypeFactory;
import com.sun.tck.me.utils.User;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is able to communicate with the card manager. It is wrapper
 * between card manager and others cardServices. The card can be SAT or
 * GSM card
 *
 */
public class GPOverETSICardService extends GPCardService {
 /**
  * Header length reported by getHeaderLength while chaining is off, replacing the value computed
  * by the superclass.
  */
 private static final int SINGLE_SMS_HEADER_LENGTH = 150;


 private static final int HEADER_LENGTH = 8+8+1+20;
 private static final int APDU_LENGTH = 254;
 private TerminalToSAT cards;
 // we introducing flag to be able to switch off multiple SMS
 // By default we set the flag to try first to use multiple SMS
 private boolean useSmsChain = true;
 /**
  * Upper bound on command APDUs handed to one sendSMS call while chaining is on; with chaining off
  * each call carries one.
  */
 private int bundleSize = 4;
 // cleared by -doNotCleanCards to skip deleting installed packages on reset
 private boolean doCleanUp = true;

 /**
  * Constructor
  */
 public GPOverETSICardService() {
   parser = new TLVPrototypeFactory();
   cards = new TerminalToSAT(this);
 }

 /**
  * Set the card.
  * @param card the card to deal with
  */
 public void setCard(Card card) {
  // All three holders of the card are updated together so the parser and the SMS channel never
  // talk to different cards.
  parser.init(card);
  cards.setCard(card);
  this.card = card;
 }

 /**
  * to be able to use multiple SMS
  */
 public void setSmsChainMode(boolean useSmsChain) {
  this.useSmsChain = useSmsChain;
 }

 public ResponseAPDU sendApduToCardManager(CommandAPDU _apdu) throws CardProxyException {
  // Returns only the first response, so it relies on the channel answering the single command with
  // a non-empty list.
  return sendApduListToCardManager(_apdu).get(0);
 }

 public void setBundleSize(int bundleSize) {
   this.bundleSize = bundleSize;
 }

 /**
  * Sends an array of command apdu to card manager and reads
  * back the list of response APDU
  * @param _apdus - the request command apdus
  * @return the list of response apdus
  * @throws com.sun.javacard.cjck.userinterface.CardProxyException on communication error
  */
 public List<ResponseAPDU> sendApduListToCardManager(CommandAPDU ..._apdus) throws CardProxyException {
  int currentBundleSize = useSmsChain?bundleSize : 1;
  // Larger requests are split into consecutive bundles and sent one after another, with the
  // responses appended in order; for example, 10 APDUs with bundleSize 4 go out as 4, 4 and 2.
  if (_apdus.length>currentBundleSize) {
    ArrayList<ResponseAPDU> retVal = new ArrayList<ResponseAPDU>();
    int length;
    for (int pos=0;pos<_apdus.length;pos+=length) {
     length = Math.min(currentBundleSize,_apdus.length-pos);
     CommandAPDU[] part = new CommandAPDU[length];
     System.arraycopy(_apdus,pos,part,0,length);
     retVal.addAll(sendApduListToCardManager(part));
    }
    return retVal;
  }

  try {
   // print out the commands to log
   out("===================sendApduToCardManager===================");
   for (CommandAPDU _apdu:_apdus) out("  "+_apdu);
   out("===========================================================");

   List<ResponseAPDU> list = cards.sendSMS(_apdus);
   out("LIST:"+list);
   return list;
  } catch(CardProxyException ex) {
    throw ex;
  } catch(Exception ex) {
   ex.printStackTrace();
   throw new CardProxyException("Error:"+ex);
  }
 }
 public void resetCard() throws CardProxyException {

  if (card == null) return;
  if (doCleanUp){
     List<AppletID> list = card.getInstalledPackages();
     // Packages are deleted from the end of the list towards the start; a failed deletion is
     // logged to the output and the loop continues with the next package.
     for (int i = list.size()-1; i >= 0 ; i--) {
       AppletID current = list.get(i);
       try {
        deletePackageAndInstances(current, "restored-aid-without-name");
       } catch(Exception e) {e.printStackTrace(out);}
    }
  }
 }


 public void selectInstaller() throws CardProxyException {
  reset();
 }

 public void setCardTerminal(StatefulCardTerminal t) {
   super.setCardTerminal(t);
   // Picks up whichever card is inserted in the new terminal and hands it to the parser and the
   // SMS channel via setCard.
   setCard(t.getInsertedCard());
 }

 protected Object[] getConfigurables() {
  return new Object[] {
   new GSMCardConfigurator()
  };
 }

 public void validate(Object[] configurables) throws Exception {
  // The single configurator created by getConfigurables is expected at index 0; if it yields a
  // null card, the current card stays in place.
  GSMCardConfigurator configurator = (GSMCardConfigurator)configurables[0];
  configurator.init();
  Card configuredCard = configurator.getCard();
  if (configuredCard != null)
   setCard(configuredCard);
 }

 public void stopTest() throws CardProxyException {
  super.stopTest();
  try {
   if (card!=null) card.flush();
  } catch (Exception ex) {
    ex.printStackTrace();
  }
 }

 public void init(String[] args, PrintWriter _out, PrintWriter _ref) {
  ArrayList<String> tail = new ArrayList<String>();
  // The -doNotCleanCards switch is matched case-insensitively and removed, so the superclass only
  // sees the remaining arguments.
  for (String arg:args) {
   if (arg.equalsIgnoreCase("-doNotCleanCards"))
    doCleanUp = false;
   else
    tail.add(arg);
  }
  super.init(tail.toArray(new String[tail.size()]),_out,_ref);

  // Confirmations on the SMS channel are answered without user interaction, reporting to the given
  // output.
  cards.setUser(User.createNotInteractiveUser(_out));
 }

 public void powerDown() throws CardProxyException {
  super.powerDown();
  cards.powerReset();
 }

 public int getHeaderLength() {
  return useSmsChain ? super.getHeaderLength() : SINGLE_SMS_HEADER_LENGTH;
 }

 public boolean deleteObject(AppletID aid, boolean deleteRelated)
     throws CardProxyException {
  try {
    // Only DeploymentException is swallowed and reported as false; CardProxyException still
    // propagates to the caller.
    return super.deleteObject(aid,deleteRelated);
  } catch(DeploymentException e) {
   e.printStackTrace(out);
   return false;
  }
 }

 public boolean installCAPFile(AppletProperties[] applets, String catFile,
    String outputDir) throws CardProxyException {
  try {
    return super.installCAPFile(applets,catFile,outputDir);
  } catch(DeploymentException ex) {
    // The installation is retried once with single SMS only if chaining was on; the local copy
    // restores the previous flag in finally, even when the retry throws.
    if (!useSmsChain)
         throw ex;
    out("SMS-PROTOCOL:Deployment of the cap file using multiply SMS fails.");
    out("Trying to use single SMS");
    boolean useSmsChain = this.useSmsChain;
    this.useSmsChain = false;
    try {
      return super.installCAPFile(applets,catFile,outputDir);
    } finally {
      this.useSmsChain = useSmsChain;
    }
  }
 }

 protected void encodeInstallParameters(TLVEncoder out, AppletProperties cfg)
    throws EncodingException
 {
  super.encodeInstallParameters(out,cfg);
 }

 protected void encodeUICC_SystemSpecificParameters(TLVEncoder out, AppletProperties cfg)
    throws EncodingException
 {
  // Written as a byte giving the entry count, followed by one index byte and one zero byte per
  // menu string.
  String []menu = new String[] {"demo1"};

  out.startTag(0xEA,"UICC System Specific Parameters");
  out.startTag(0x80,"UICC Toolkit Application specific parameters");
  out.out().write(0x1);
  out.out().write(0x1);
  out.out().write(0x10);
  out.out().write(menu.length);
  for (int i=0;i<menu.length;i++) {
   out.out().write(i);
   out.out().write(0);
  }
  out.out().write(0x4);
  out.out().write(0);
  out.out().write(0x3);
  out.out().write(0x1);
  out.out().write(0x1);
  out.out().write(0x1);
  out.out().write(0x1);
  out.end("UICC Toolkit Application specific parameters");
  out.end("UICC System Specific Parameters");
 }

 void setUser(User.UserConfirmation uc) {
  cards.setUser(uc);
 }
}
