/*
 * Card service that carries GlobalPlatform card-manager commands over an SMS channel instead of
 * direct APDUs. Command lists are split into chains of at most bundleSize, or into single messages
 * when chain mode is off, and their responses are joined in order. A failed CAP file install over
 * a chain is retried once in single-message mode. Card resets can delete every installed package,
 * unless the -doNotCleanCards option turns this off. The same Card object is shared by the TLV
 * parser, the SMS channel and this service.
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

public class GPOverETSICardService extends GPCardService {


    /**
     * Channel that wraps command APDUs into SMS messages and returns the card's responses.
     */
    private SMSChannel cards;
    /**
     * Chain mode sets the bundle limit in sendApduListToCardManager and the header length in
     * getHeaderLength.
     */
    private boolean useSmsChain = true;
    private int bundleSize = 4;

	/**
	 * parser is inherited, and both it and the channel receive the card later through setCard.
	 */
	public GPOverETSICardService(){
    	parser = new TLVPrototypeFactory()	  ;
		cards = new SMSChannel(this);
	}

	public void setCard(Card card) {
		parser.setCard(card);
		cards.setCard(card);
		this.card = card;
	}

    public void setSmsChainMode(boolean useSmsChain){
        this.useSmsChain = useSmsChain;
    }

    /**
     * Sends a one-element list and returns the first response; an empty response list would make
     * get(0) throw.
     */
    public ResponseAPDU sendApduToCardManager(CommandAPDU apdu) throws CardProxyException {
        return sendApduListToCardManager(apdu).get(0);
    }

    /**
     * Sets the maximal number of APDUs sent together in one SMS chain.
     */
    public void setBundleSize(int bundleSize){
    	this.bundleSize = bundleSize;
    }
    
    /**
     * Longer lists are cut into slices and sent recursively; each slice fits the limit, so it
     * takes the direct path. Example: 10 APDUs with bundle 4 go as 4, 4 and 2, with responses kept
     * in order.
     */
    public List<ResponseAPDU> sendApduListToCardManager(CommandAPDU ...apdus) throws CardProxyException {
        int currentBundleSize = useSmsChain ? bundleSize : 1;
        if(apdus.length > currentBundleSize){
            ArrayList<ResponseAPDU> retVal = new ArrayList<ResponseAPDU>();
            for(int pos = 0; pos < apdus.length; ){
                int length = Math.min(currentBundleSize, apdus.length - pos);
                CommandAPDU[] part = new CommandAPDU[length];
                System.arraycopy(apdus, pos, part, 0, length);
                retVal.addAll(sendApduListToCardManager(part));
                pos += length;
            }
            return retVal;
        }

        // CardProxyException passes through unchanged; any other exception is printed and wrapped
        // in a CardProxyException.
        try{
		    out("===================sendApduToCardManager===================");
		    for(CommandAPDU apdu : apdus) out("  " + apdu);
		    out("===========================================================");
    
		    List<ResponseAPDU> list =  cards.sendSMS(apdus);
		    out("LIST:" + list);
    
    		return list;
        }catch (CardProxyException e){
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CardProxyException("Error:" + ex);
        }
	}

    /**
     * Cleared only by the -doNotCleanCards argument in init.
     */
    private boolean doCleanUp = true;

	/**
	 * Deletes the card's installed packages from the last in the list to the first. A failure is
	 * printed to the log and the loop goes on with the next package.
	 */
	public void resetCard() throws CardProxyException {
        if(card != null && doCleanUp){
            List<AppletID> list = card.getInstalledPackages();
            for(int i = list.size() - 1; i >= 0; --i){
                AppletID current = list.get(i);
                try{
                    deletePackageAndInstances(current, "restored-aid-without-name");
                }catch (Exception e){
                    e.printStackTrace(out);
                }
            }
        }
    }

	public void selectInstaller() throws CardProxyException {
		reset();
	}

	public void setCardTerminal(StatefulCardTerminal terminal) {
		super.setCardTerminal(terminal);
		setCard(terminal.getInsertedCard());
	}

	protected Object[] getConfigurables() {
		return super.getConfigurables();
	}

	/**
	 * After the base class stops, the card state is flushed and the default store is closed while
	 * holding its lock. Errors other than CardProxyException are printed and not rethrown.
	 */
	public void stopTest() throws CardProxyException{
		super.stopTest();

		try {
			if (card != null) card.flush();

			CardStore store = CardStore.getDefaultStore();
			synchronized (store) {
				store.close();
			}
		} catch (CardProxyException e) {
			throw e;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * -doNotCleanCards is matched ignoring case and removed before the remaining arguments reach
     * the base class. The channel gets a user that does not prompt and writes to out.
     */
    public void init(String[] args, PrintWriter out, PrintWriter ref) {
        ArrayList<String> tail = new ArrayList<String>();

        for(String arg : args){
            if(arg.equalsIgnoreCase("-doNotCleanCards")){
                this.doCleanUp = false;
            }else{
                tail.add(arg);
            }
        }

		super.init(tail.toArray(new String[tail.size()]), out, ref);
		cards.setUser(User.createNotInteractiveUser(out));
	}

	/**
	 * send_sms goes through the SMS card-manager path, while send uses the base class's direct
	 * APDU path.
	 */
	public ResponseAPDU send_sms(CommandAPDU apdu) throws CardProxyException{
		return sendApduToCardManager(apdu);
	}

	public ResponseAPDU send(CommandAPDU apdu) throws CardProxyException{
		return sendAPDU(apdu);
	}

    /**
     * The SMS channel state is reset together with the power-down.
     */
    public void powerDown() throws CardProxyException {
        super.powerDown();
        cards.powerReset();
    }

    private static final int SINGLE_SMS_HEADER_LENGTH = 150;
    private static final int HEADER_LENGTH = 37;
    private static final int APDU_LENGTH =  254;

    /**
     * In single-message mode a fixed 150 replaces the base class's value.
     */
    public int getHeaderLength() {
        return  useSmsChain ? super.getHeaderLength() : SINGLE_SMS_HEADER_LENGTH;
    }

    /**
     * DeploymentException is printed to standard error and the log, and the method returns false;
     * other CardProxyException errors propagate.
     */
    public boolean deleteObject(AppletID aid, boolean deleteRelated) throws CardProxyException {
        try{
            return super.deleteObject(aid, deleteRelated);
        }catch (DeploymentException e){
            e.printStackTrace();
            e.printStackTrace(out);
        }
        return false;
    }

    // falls back to single SMS mode when deployment over an SMS chain fails
    public boolean installCAPFile(AppletProperties[] applets, String catFile, String outputDir )
            throws CardProxyException {
        try{
            return super.installCAPFile(applets, catFile, outputDir);
        }catch (DeploymentException e){
            // Already in single-message mode, so there is nothing to fall back to.
            if(!useSmsChain) throw e;
            out("SMS-PROTOCOL:Deployment of the cap file using multiply SMS fails.");
            out("Trying to use single SMS");
            boolean useSmsChainStored = useSmsChain;
            useSmsChain = false;
            try{
                return  super.installCAPFile(applets, catFile, outputDir);
            }finally {
                useSmsChain = useSmsChainStored;
            }
        }
    }


	protected void encodeInstallParameters(TLVEncoder out, AppletProperties applet)
            throws EncodingException {
		super.encodeInstallParameters(out,applet);
	}

	/**
	 * Writes fixed bytes under tags EA and 80. Only the number of menu entries is encoded, with
	 * each entry written as its index and a zero byte, never its text.
	 */
	protected void encodeUICC_SystemSpecificParameters(TLVEncoder out, AppletProperties applet) throws EncodingException{
		String[] menu = {"demo1"};
		out.startTag(0xEA , "UICC System Specific Parameters");
		out.startTag(0x80 , "UICC Toolkit Application specific parameters");
		out.out().write(0x01);
		out.out().write(0x01);
		out.out().write(0x10);
		out.out().write(menu.length);
		for(int i = 0; i <  menu.length; ++i ){
			out.out().write(i);
			out.out().write(0x00);
		}
        out.out().write(4);
        out.out().write(0);
        out.out().write(3);
        out.out().write(1);
        out.out().write(1);
        out.out().write(1);
        out.out().write(1);

		out.end("UICC Toolkit Application specific parameters");
		out.end("UICC System Specific Parameters");
	}

	/**
	 * Configures the service and card from the command line, disables package clean-up, and starts
	 * the test. The user mode comes from batch mode before the command loop runs. Closing the
	 * configurator and flushing the output and card happen in finally, even on failure.
	 */
	public static void main(String[] list) throws Exception {
		PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out));

	   GPOverETSICardService service = new GPOverETSICardService();
	   GSMCardConfigurator configurator = new GSMCardConfigurator();

	   try {
		   CommandLine cmd = new CommandLine(service);
		   CommandLineAdapter adapter = new CommandLineAdapter(new Object[]{service, cmd, configurator});

		   adapter.init(list);
		   configurator.init();

		   service.setCard(configurator.getCard());

		   service.init(new String[]{"-doNotCleanCards"}, out, out);
		   service.startTest(".", 10);
           out.flush();
	       service.cards.setUser(cmd.isBatch() ? User.NOT_INTERACTIVE : User.INTERACTIVE);
		   cmd.run();
		} finally {
			configurator.close();
			out.flush();
            Card card = configurator.getCard();
            if (card != null) card.flush();
	   }
	}

}
