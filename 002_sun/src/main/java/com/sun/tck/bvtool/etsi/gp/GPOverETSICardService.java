/*
 * Sends card-manager APDUs to the card inside SMS messages through an SMSChannel, in bundles of a
 * configurable size. In chain mode a bundle holds several APDUs; otherwise each APDU goes alone
 * and a larger header length is reported. CAP installation that fails in chain mode is retried
 * once without chaining, with the mode restored afterwards. The card must be set, directly or
 * through setCardTerminal, before anything is sent. The parser and channel both follow that card.
 */
package com.sun.tck.bvtool.etsi.gp;

import com.sun.javacard.cjck.userinterface.AppletID;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.DeploymentException;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.tck.bvtool.etsi.gsm.SMSChannel;
import com.sun.tck.bvtool.etsi.tlv.EncodingException;
import com.sun.tck.bvtool.etsi.tlv.TLVEncoder;
import com.sun.tck.bvtool.etsi.tlv.TLVPrototypeFactory;
import com.sun.tck.bvtool.terminal.Card;
import com.sun.tck.bvtool.terminal.CardStore;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;
import com.sun.tck.me.utils.CommandLine;
import com.sun.tck.me.utils.CommandLineAdapter;
import com.sun.tck.me.utils.User;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is implementation of GPCardService that uses SMS protocol
 * to communicate with the card. Implementation is straightforward,
 * APDUs are send to the card using SMSChannel
 * @see GPCardService
 * @see SMSChannel
 */
public class GPOverETSICardService extends GPCardService {
   
    
    private static final int SINGLE_SMS_HEADER_LENGTH = 150;
    private static final int HEADER_LENGTH = 37;
    private static final int APDU_LENGTH = 254;
    
   /**
    * The channel gets this service in its constructor and the same card in setCard, so the two
    * share the card state.
    */
   private SMSChannel cards;
   private boolean useSmsChain = true;
   /**
    * Maximum number of APDUs per SMS call in chain mode; expected to be positive, since the
    * splitting loop advances by it.
    */
   private int bundleSize = 4;
   

    public GPOverETSICardService() {
         this.parser = new TLVPrototypeFactory();
         this.cards = new SMSChannel(this);
    }
        
    public void setCard(Card card){
        parser.setCard(card);
        cards.setCard(card);
        this.card = card;
    }
    
    public void setSmsChainMode(boolean useSmsChain){
        this.useSmsChain = useSmsChain;
    }
    
    @Override
    public ResponseAPDU sendApduToCardManager(CommandAPDU apdu) throws CardProxyException {
       // Sends a one-element list and returns its first response.
       return (ResponseAPDU)sendApduListToCardManager(apdu).get(0);
    }
    
    public void setBundleSize(int bundleSize){
        this.bundleSize = bundleSize;
    }
    
   
    @Override
    public List<ResponseAPDU> sendApduListToCardManager(CommandAPDU ... apdus) throws CardProxyException {
        // With more APDUs than the bundle allows, the list is cut into consecutive chunks and each
        // chunk is sent recursively. Example: 10 APDUs with a bundle size of 4 give chunks of 4, 4
        // and 2, and the responses are concatenated in order.
        int bundleSize = useSmsChain ? this.bundleSize : 1; 
        if(apdus.length>bundleSize){
            ArrayList<ResponseAPDU> retVal = new ArrayList<ResponseAPDU>();
            for(int pos = 0;pos<apdus.length;){
                int length = Math.min( bundleSize, apdus.length - pos);
                CommandAPDU[] part = new CommandAPDU[length];
                System.arraycopy(apdus,pos,part,0,length);
                retVal.addAll(sendApduListToCardManager(part));
                pos+=length;
            }
            return retVal;
        }
        try {
            {
                out("===================sendApduToCardManager===================");
                for(CommandAPDU apdu : apdus){
                    out("  "+apdu); 
                }
                out("===========================================================");
            }
            // A chunk of at most bundleSize APDUs goes to the card in one SMS exchange.
            List<ResponseAPDU> list = cards.sendSMS(apdus);
            out("LIST:"+list);
            return list;
        } catch(CardProxyException e){
            throw e;
        } catch(Exception ex){
            ex.printStackTrace();
            throw new CardProxyException("Error:"+ex);
        }
    }
   
    @Override
    public void resetCard() throws CardProxyException {
        //does not support
    }

    @Override
    public void selectInstaller() throws CardProxyException{
        // Selecting the installer is done by reset() here, not by a SELECT command.
        reset();
    }

    @Override
    public void setCardTerminal(StatefulCardTerminal terminal) {
        super.setCardTerminal(terminal);
        setCard(terminal.getInsertedCard());
    }

    @Override
    protected Object[] getConfigurables() {
        return super.getConfigurables();
    }

    /**
     * After the superclass stops the test, pending card data is flushed and the default card store
     * is closed under its own monitor. Failures other than CardProxyException are only printed.
     */
    @Override
    public void stopTest() throws CardProxyException {
        super.stopTest();
        try {
            if(card!=null)
                card.flush();
            CardStore store = CardStore.getDefaultStore();
            synchronized(store){
                store.close();
            }
        } catch(CardProxyException e){
            throw e;
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void init(String[] args, PrintWriter out, PrintWriter ref) {
        super.init(args, out, ref);
        // The channel gets a non-interactive user that writes to the same output as the service
        // log.
        cards.setUser(User.createNotInteractiveUser(out));
    }

    public ResponseAPDU send_sms(CommandAPDU apdu) throws CardProxyException {
        return sendApduToCardManager( apdu);
    }

    public ResponseAPDU send(CommandAPDU apdu) throws CardProxyException {
        return sendAPDU( apdu);
    }

    @Override
    public void powerDown() throws CardProxyException {
        super.powerDown();
        // Resets the SMS channel's power state after the superclass powers down.
        cards.powerReset();
    }

    @Override
    public int getHeaderLength() {
        // Without chaining, a fixed 150-byte header length replaces the superclass value.
        return useSmsChain ? super.getHeaderLength() : SINGLE_SMS_HEADER_LENGTH;
    }

    @Override
    public boolean deleteObject(AppletID aid, boolean deleteRelated) throws CardProxyException {
        try{
         return super.deleteObject(aid, deleteRelated);
         } catch(DeploymentException e){
             e.printStackTrace();
             e.printStackTrace(out);
             return false;
         }

    }

    @Override
    public boolean installCAPFile(AppletProperties[] applets, String catFile, String outputDir) throws CardProxyException {
        try{
         return super.installCAPFile(applets, catFile, outputDir);
    } catch(DeploymentException e){
            // In chain mode one retry is made with single SMS; the finally block restores the
            // previous mode even if the retry throws.
            if(!useSmsChain)
                throw e;
            out("SMS-PROTOCOL:Deployment of the cap file using multiply SMS fails.");
            out("Trying to use single SMS");
            boolean useSmsChainStored = useSmsChain;
            useSmsChain = false;
            try {
                return super.installCAPFile(applets, catFile, outputDir);
            } finally {
                useSmsChain = useSmsChainStored;
            }
        }

    }



    @Override
    protected void encodeInstallParameters(TLVEncoder out, AppletProperties applet) throws EncodingException {
        super.encodeInstallParameters(out,applet);
    }
    

    /**
     * Writes a 0xEA element that wraps a 0x80 element of fixed toolkit bytes. The menu entries are
     * written between those bytes as a count followed by two bytes per entry (index, 0).
     */
    protected void encodeUICC_SystemSpecificParameters(TLVEncoder out, AppletProperties applet) throws EncodingException{
        String[] menu = new String[]{"demo1"};
        out.startTag(0xEA,"UICC System Specific Parameters");

        out.startTag(0x80,"UICC Toolkit Application specific parameters");
        out.out().write(0x01);
        out.out().write(0x01);
        out.out().write(0x10);
        out.out().write(menu.length);  // number of menu entries, then two bytes per entry
        for (int i=0;i<menu.length;i++){
        out.out().write(i);
        out.out().write(0);
        }
        out.out().write(4);
        out.out().write(0);

        out.out().write(3);
        out.out().write(0x01);
        out.out().write(0x01);
        out.out().write(0x01);
        out.out().write(0x01);
        out.end("UICC Toolkit Application specific parameters");

        out.end("UICC System Specific Parameters");
        

    }

    /**
     * Command-line driver. Arguments are parsed into the service, the command line and the
     * configurator, then the configured card is wired in and a test is started. Commands run until
     * the command line returns, and the configurator is closed and the card flushed even on
     * failure.
     */
    public static void main(String[] list) throws Exception {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out));
        GPOverETSICardService service = new GPOverETSICardService();
        GSMCardConfigurator configurator = new GSMCardConfigurator();
        try {
            CommandLine cmd = new CommandLine(service);
            CommandLineAdapter adapter = new CommandLineAdapter(new Object[]{service,cmd,configurator});
            adapter.init(list);

            configurator.init();
            service.setCard(configurator.getCard());
            service.init(new String[0], out, out);
            service.startTest(".",10);
            out.flush();

            // Batch mode uses a non-interactive user and other runs an interactive one, replacing
            // the user set by init.
            service.cards.setUser(cmd.isBatch() ? User.NOT_INTERACTIVE : User.INTERACTIVE);

            cmd.run();
        } finally {
            configurator.close();
            out.flush();
            Card card = configurator.getCard();
            if(card!=null){
                card.flush();
            }
        }
    }
}
