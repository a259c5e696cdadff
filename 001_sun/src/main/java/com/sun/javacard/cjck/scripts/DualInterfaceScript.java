package com.sun.javacard.cjck.scripts;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.invoke.CardProxyArguments;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.CommunicationService;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Superclass for scripts, testing SIO interface. <br>
 * Provides ability to deal with two interfaces - contacted and contactless
 */
public abstract class DualInterfaceScript extends StdScript {

    public static final byte CLA_JCRE_TEST = (byte) 0x80;

    public static final byte INS_DO_TEST = (byte) 0x20;

    /**
     * This is the status expected by default from DO_TEST and from selectContactless(String); it
     * differs from SW_SELECT_PASSED.
     */
    public static final short SW_OK = (short) 0x9B00;

    public static final short SW_SELECT_PASSED = (short) 0x9000;

    /**
     * @see StdScript#init(com.sun.javacard.cjck.userinterface.CJCKCardService, java.io.PrintWriter, java.io.PrintWriter)
     */
    @Override
    protected void init(CJCKCardService r, PrintWriter out, PrintWriter err) {
        super.init(r, out, err);
        // The card service itself serves as the contacted interface; only the contactless one is
        // looked up.
        this.contactedService = r;
        try {
            // 2 identifies the contactless interface
            contactlessService = r
                    .getCommunicationService(2);
        } catch (CardProxyException e) {
            // Without a contactless interface the script cannot run, so init fails at once instead
            // of going on with one interface.
            throw new ScriptFailException(I18n
                    .getString("no.contactless.interface"));
        }
    }

    protected CommunicationService contactedService;

    protected CommunicationService contactlessService;




    /**
     * Sends an APDU to the card through the contactless interface.
     * 
     * @param apdu
     *            APDU command to be sent
     * @param expectedSW
     *            the test script fails if the short value of the sw1sw2 bytes
     *            is different from the expectedSW argument.
     * @throws CardProxyException
     *             if sending the APDU fails
     */
    public void sendAPDUContactless(CommandAPDU apdu, short expectedSW)
            throws CardProxyException {
        ResponseAPDU response = sendAPDUContactless(apdu); // counts the APDU
        int sw = response.sw();
        // Both sides are masked to unsigned 16 bits, so a negative short such as (short) 0x9B00
        // still equals an int status of 0x9B00.
        if ((sw & 0xffff) != (0xffff & expectedSW)) {
            logContactless(I18n.getString("incorrect.response", new Integer(
                    apduCount), Integer.toHexString(expectedSW
                    & 0xffff), Integer.toHexString(sw & 0xffff)));
            throw new ScriptFailException(I18n.getString(
                    "incorrect.response.1", new Integer(apduCount)));
        }
    }

    /**
     * Sends an APDU to the card through the contactless interface. Return
     * response APDU that corresponds to the last response. In case when
     * non-composite APDU is sent, the returned response APDU contains response
     * data bytes and response SW1 and SW2 bytes as usual. If composite APDU is
     * sent (as for example get/set info commands), intermediate response APDUs
     * are accumulated, and the data bytes from all these APDU are concatenated.
     * This concatenation result is returned inside one huge response APDU.
     * 
     * @param apdu
     *            APDU command to be sent
     * @throws CardProxyException
     *             if sending the APDU fails
     * @return response APDU that corresponds to the last response
     */
    public ResponseAPDU sendAPDUContactless(CommandAPDU apdu)
            throws CardProxyException {
        apduCount++;
        ResponseAPDU response = contactlessService.sendAPDU(apdu);
        int sw = response.sw();
        // Only a 0x61xx status starts chaining; once chaining has started, the loop below also
        // goes on through 0x62xx statuses.
        if ((sw & 0xff00) != 0x6100) {
            // status is different from 0x61xx
            return response;
        } else {
            ArrayList<ResponseAPDU> al = new ArrayList<>();
            int totalLe = 0;
            while ((sw & 0xff00) == 0x6100 || (sw & 0xff00) == 0x6200) {
                al.add(response);
                // getLe() of each response also sets how many data bytes are copied from it below,
                // so the buffer size and the copy loop agree.
                totalLe += response.getLe();
                CommandAPDU getresponse = getGetResponseAPDUContactless(apdu
                        .getCLA(), sw);
                response = contactlessService.sendAPDU(getresponse);
                sw = response.sw();
            }
            // The final response, whose status is neither 0x61xx nor 0x62xx, is kept so its data
            // is included as well.
            al.add(response);
            totalLe += response.getLe();
            // For example, parts with 0 and 16 data bytes give an 18-byte buffer: 16 data bytes
            // plus SW1 and SW2.
            byte[] data = new byte[totalLe + 2]; // additional two bytes for SW1
                                                    // and SW2
            int ii = 0;
            for (Iterator i = al.iterator(); i.hasNext();) {
                response = (ResponseAPDU) i.next();
                for (int j = 0; j < response.getLe(); j++) {
                    data[ii++] = (byte) response.getData(j);
                }
            }
            // Only the last status is returned; the intermediate 0x61xx and 0x62xx statuses are
            // dropped.
            data[ii++] = (byte) (sw >> 8);
            data[ii++] = (byte) (sw);
            response = new ResponseAPDU(data);
            return response;
        }
    }

    /**
     * Selects applet at contacted interface once again
     * 
     * @param aProps
     *            Properties of an applet
     * @param expectedSW
     *            Expected SW status from applets SELECT method
     */

    public void select(AppletProperties aProps, short expectedSW)
            throws CardProxyException {
        log(I18n.getString("start.select.applet", aProps.getClassName(),
                Integer.toHexString(expectedSW)));
        // SELECT by AID (INS 0xA4, P1 0x04) with CLA 0x00, so it always goes to the basic channel.
        CommandAPDU command = new CommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x04,
                (byte) 0x00, aProps.getAID().getBytes(), DEFAULT_LE);
        this.sendAPDU(command, expectedSW);
    }

    /**
     * Selects applet with aAppletClassName at the contactless interface.
     * Applet's properties are found in the list of applets, declared at the
     * command line
     * 
     * @param aAppletClassName
     *            class name of an applet
     * @param expectedSW
     *            SW response, which an applet will send to this command. Test
     *            script fails if the reponse is different.
     * @throws CardProxyException
     */
    public void selectContactless(String aAppletClassName, short expectedSW)
            throws CardProxyException {
        AppletProperties aProps = findApplet(aAppletClassName);
        selectContactless(aProps, expectedSW);
    }

    /**
     * Selects applet with aAppletClassName at the contactless interface.
     * Applet's properties are found in the list of applets, declared at the
     * command line
     * 
     * @param aAppletClassName
     *            class name of an applet
     * @throws CardProxyException
     */
    public void selectContactless(String aAppletClassName)
            throws CardProxyException {
        logContactless(I18n.getString("try.select.applet", aAppletClassName));
        AppletProperties aProps = findApplet(aAppletClassName);
        selectContactless(aProps, SW_OK);
    }

    /**
     * Selects applet at contactless interface once again
     * 
     * @param aProps
     *            Properties of an applet
     * @param expectedSW
     *            Expected SW status from applets SELECT method
     */

    public void selectContactless(AppletProperties aProps, short expectedSW)
            throws CardProxyException {
        logContactless(I18n.getString("start.select.applet", aProps
                .getClassName(), Integer.toHexString(expectedSW)));
        CommandAPDU command = new CommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x04,
                (byte) 0x00, aProps.getAID().getBytes(), DEFAULT_LE);
        this.sendAPDUContactless(command, expectedSW);
    }

    /**
     * The value in this byte is used in calls to GET RESPONSE sent by
     * sendAPDUContactless() if status 61xx or 62xx was returned by previous
     * command. The default value is 0; it is taken from the card proxy
     * arguments.
     */
    protected static byte GET_RESPONSE_CLA_BYTE_CONTACTLESS = (byte) 0;

    /**
     * @see com.sun.javacard.cjck.scripts.AbstractScript#setCardProxyArguments(com.sun.javacard.cjck.invoke.CardProxyArguments)
     */
    @Override
    public void setCardProxyArguments(CardProxyArguments args) {
        this.args = args;
        // Only the low 8 bits of the configured value are kept.
        GET_RESPONSE_CLA_BYTE_CONTACTLESS = (byte) args
                .getGET_RESPONSE_CLA_BYTE();
    }

    /**
     * Return get response APDU, which follows APDU command with status
     * sw1sw2 = 61xx. The upper four bits of CLA are taken from
     * GET_RESPONSE_CLA_BYTE_CONTACTLESS, the lower four bits and the 0x40
     * channel-class bit from the CLA of the original APDU command.
     */
    private CommandAPDU getGetResponseAPDUContactless(byte original_cla,
            int sw) {
        // For example, CLA byte 0x00, original CLA 0x81 and status 0x6120 give GET RESPONSE 01 C0
        // 00 00 20.
        return new CommandAPDU(new byte[] {
                (byte) ((GET_RESPONSE_CLA_BYTE_CONTACTLESS & 0xF0)
                        | (original_cla & 0x4F)), (byte) 0xC0, (byte) 0,
                (byte) 0, (byte) sw });
    }

    protected void logContactless(Object aMessage) {
        // The prefix is printed without a line break, ahead of the logged message.
        out.print("CONTACTLESS: ");
        super.log(aMessage);
    }

    /**
     * Sends DO_TEST command at the basic channel. CLA = 0x80, INS = 0x20,
     * P1 = 0x00, P2 = 0x00, data = test case ID, LE = 0x7f
     * 
     * @param testCase
     *            test case ID
     */
    public void sendDoTest(int testCase) throws CardProxyException {
        // Channel 0 is the basic channel, and SW_OK is the expected status.
        sendDoTest(testCase, (byte) 0);
    }
    
    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#sendDoTest(int, byte)
     */
    public void sendDoTest(int testCase, byte channelNumber) throws CardProxyException {
        sendDoTest(testCase, channelNumber, SW_OK);
    }    
    

    
    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#sendDoTest(int, byte, short)
     */
    public void sendDoTest(int testCase, byte channelNumber, short expectedSW) throws CardProxyException {
        CommandAPDU command = getDoTestAPDU(testCase, channelNumber);
        sendAPDU(command, expectedSW);
    }
    

    
    /**
     * Sends DO_TEST command at the basic channel of the contactless interface.
     */
    public void sendDoTestContactless(int testCase) throws CardProxyException {
        sendDoTestContactless(testCase, (byte)0);        
    }
    
    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#sendDoTestContactless(int, byte, short)
     */
    public void sendDoTestContactless(int testCase, byte channelNumber, short expectedSW) throws CardProxyException {
        CommandAPDU command = getDoTestAPDU(testCase, channelNumber);
        sendAPDUContactless(command, expectedSW);
    }
    

    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#sendDoTestContactless(int, byte)
     */
    public void sendDoTestContactless(int testCase, byte channelNumber) throws CardProxyException {
        sendDoTestContactless(testCase, channelNumber, SW_OK);
    }

    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#getDoTestAPDU(int)
     */
    public CommandAPDU getDoTestAPDU(int testCase) {
        return getDoTestAPDU(testCase, (byte)0);
    }
    
    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#getDoTestAPDU(int, byte)
     */
    public CommandAPDU getDoTestAPDU(int testCase, byte channelNumber) {
        byte clab=0;
        // Bit 0x80 marks the proprietary class on top of the channel bits, e.g. channel 5 gives
        // 0x41 | 0x80 = 0xC1.
        clab = (byte) (0x80 | getChannelCLA(channelNumber) );
        return new CommandAPDU( 
            clab, INS_DO_TEST, (byte)0x00, (byte)0x00,
            new byte[] { (byte)testCase }, (byte)0x7F );
    }

    
    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#select(AppletProperties, byte, short)
     */
    public void select(AppletProperties aProps, byte channel, short expectedSW) throws CardProxyException {
        log(I18n.getString("start.select.applet", aProps.getClassName(), Integer.toHexString(expectedSW)));
        CommandAPDU command = getSelectAPDU(aProps, channel);
        sendAPDU(command, expectedSW);        
    }
    

    
    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#selectContactless(AppletProperties, byte, short)
     */
    public void selectContactless(AppletProperties aProps, byte channel, short expected_sw) throws CardProxyException {
        log(I18n.getString("start.select.applet", aProps.getClassName(), Integer.toHexString(expected_sw)));
        CommandAPDU command = getSelectAPDU(aProps, channel);        
        sendAPDUContactless(command, expected_sw);        
    }    
    

    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#getChannelCLA(byte)
     */
    public byte getChannelCLA(byte channel) {
        // Valid channels are 0 to 19; anything outside that range is rejected before encoding.
        if (channel < 0) {
            throw new IllegalArgumentException(
                    I18n.getString("negative.channel.exception"));
        }
        if (channel > 19)
            throw new IllegalArgumentException(
                    I18n.getString("notsupported.channel.number"));
        // Channels 0 to 3 go in the two low CLA bits as they are.
        if (channel < 4) {
            return channel;
        } else {
            // Channels 4 to 19 become 0x40 plus (channel - 4), e.g. 4 gives 0x40 and 19 gives
            // 0x4F.
            return (byte) ((byte) (channel - 4) | (byte) 0x40);
        }
    }

    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#getSelectAPDU(AppletProperties, byte)
     */
    public CommandAPDU getSelectAPDU(AppletProperties aProps, byte channel) {
        byte clab = 0;
        clab = getChannelCLA(channel);
        return new CommandAPDU(clab, (byte) 0xA4, (byte) 0x04, (byte) 0x00,
                aProps.getAID().getBytes(), DEFAULT_LE);

    }

    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#manageChannelClose(byte, byte)
     */
    public void manageChannelClose(byte fromChannel, byte toChannel) throws CardProxyException {
        log(I18n.getString("start.managechannelclose", Integer
                .toHexString(fromChannel), Integer.toHexString(toChannel),
                new Byte((byte) 0)));
        // Closing a channel must return 0x9000 or the script fails.
        sendAPDU(getManageChannelCloseAPDU(fromChannel, toChannel),
                (short) 0x9000);
    }
    


    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#manageChannelCloseContactless(byte, byte)
     */
    public void manageChannelCloseContactless(byte fromChannel, byte toChannel) 
      throws CardProxyException {
        logContactless(I18n.getString("start.managechannelclose", Integer
                .toHexString(fromChannel), Integer.toHexString(toChannel),
                new Byte((byte) 0)));
        sendAPDUContactless(getManageChannelCloseAPDU(fromChannel, toChannel), 
                            (short) 0x9000);
    }
    
    
    
    

/**
 * @see com.sun.javacard.cjck.scripts.ScriptAPI#getManageChannelCloseAPDU(byte, byte)
 */
public CommandAPDU getManageChannelCloseAPDU(byte fromChannel, byte toChannel) {
    // The command is sent on fromChannel; toChannel is placed in P2 as a raw number, without CLA
    // encoding.
    byte clab = getChannelCLA(fromChannel);
    // P1 0x80 selects the close variant of MANAGE CHANNEL.
    byte p1 = (byte)0x80;
    // MANAGE CHANNEL (INS 0x70) close, P2 holds the channel to close
    return new CommandAPDU(new byte[]{clab, (byte) 0x70, p1, toChannel});
}
    
    
    
}
