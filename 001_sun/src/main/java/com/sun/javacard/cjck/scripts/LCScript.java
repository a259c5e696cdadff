package com.sun.javacard.cjck.scripts;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * LCScript implements common functionality for scripts operating with
 * Logical Channels and Security APDUs
 */
public abstract class LCScript extends StdScript {

    /**
     * Maximum allowed logical channel number
     */
    public final static int MAX_CHANNEL_NUMBER = 19;

    /**
     * Bit mask to form first CLA byte of command APDU for Type 16 Logical
     * Channel
     */
    public final static int TYPE16_MASK = 64;

    /**
     * Bit mask to form first CLA byte of command APDU for Proprietary Logical
     * Channel
     */
    public final static int PROPRIETARY_MASK = 128;

    /**
     * Bit mask to form first CLA byte of command APDU for all Logical
     * Channel types. Indicate that this not last APDU.
     */
    public final static int NOT_LAST_MASK = 16;

    /**
     * INS constant for MANAGE CHANNEL APDU
     */
    public final static byte MANAGE_CHANNEL_INS = (byte)0x70;

    /**
     * INS constant for SELECT APDU
     */
    public final static byte SELECT_INS = (byte)0xA4;

    /**
     * P1 constant for SELECT APDU selection by DF name (AID)
     */
    public final static byte SELECTION_BY_DF_NAME_P1 = 4;

    /**
     * P1 constant for MANAGE CHANNEL APDU open logical channel
     */
    public final static byte CHANNEL_OPEN_P1 = 0;

    /**
     * P1 constant for MANAGE CHANNEL APDU close logical channel
     */
    public final static byte CHANNEL_CLOSE_P1 = (byte)0x80;

    /**
     * ResponseAPDU status constant available to scripts.
     */
    protected final static short SW_PASSED = (short)0x9B00;

    private int currentChannel;

    /**
     * Opens logical channel.
     *
     * @param fromChannel originating channel, supported values are 0-19
     * @param toChannel destination channel, supported values are 0-19,
     *        value 0 tells JCRE Entry Point to assign the channel by itself
     * @return <code>Channel</code> object. <code>Channel.getLogicalChannel()</code>
     *         contains assigned logical channel number.
     * @throws CardProxyException
     */
    public Channel manageChannelOpen(int fromChannel, int toChannel)
            throws CardProxyException {
        // The card has to return the number of the channel it assigned as one data byte, so Le is
        // 1 when toChannel is 0. An explicit channel number needs no response data, so Le is 0.
        return manageChannelOpen(fromChannel, toChannel, toChannel == 0 ? 1 : 0);
    }

    /**
     * Opens logical channel.
     *
     * @param fromChannel originating channel, supported values are 0-19
     * @param toChannel destination channel, supported values are 0-19,
     *        value 0 tells JCRE Entry Point to assign the channel by itself
     * @param le value of Le transmitted in command APDU
     * @return <code>Channel</code> object. <code>Channel.getLogicalChannel()</code>
     *         contains assigned logical channel number.
     * @throws CardProxyException
     */
    public Channel manageChannelOpen(int fromChannel, int toChannel, int le)
            throws CardProxyException {
        log(I18n.getString("start.managechannelopen",
                           Integer.toHexString(fromChannel),
                           Integer.toHexString(toChannel),
                           new Integer(le)));
        // This call also rejects a fromChannel outside 0-19, because the CLA is built through
        // checkChannel.
        byte cla = getInterindustryChannelCLA(fromChannel);
        // toChannel goes into P2 instead of the CLA, so it needs its own range check.
        checkChannel(toChannel);
        CommandAPDU capdu = new CommandAPDU(cla,
                                            MANAGE_CHANNEL_INS,
                                            CHANNEL_OPEN_P1,
                                            (byte)toChannel,
                                            new byte[0],
                                            le);
        ResponseAPDU answer = sendAPDU(capdu);
        // The id stays -1 for any status other than 0x9000. Callers get a Channel carrying -1 and
        // must check its status word.
        int id = -1;
        // Only the low 16 bits of sw() are compared against 0x9000.
        if ((answer.sw() & 0xffff) == 0x9000) {
            if (toChannel != 0) {
                id = toChannel;
            } else {
                // The card assigned the channel, so the first response data byte is taken as its
                // number. A successful response with no data fails the script.
                if (answer.getLe() > 0) {
                    id = answer.getData(0);
                } else {
                    throw new ScriptFailException(I18n.getString("managechannel.open.no.data"));
                }
            }
        }

        // A Channel is returned for failed statuses too, so the caller decides what counts as
        // failure.
        return new Channel(id, answer);
    }

    /**
     * Closes logical channel. Destination channel specified in command APDU
     * is defined by provided logical channel number.
     *
     * @param fromChannel originating channel, supported values are 0-19
     * @param toChannel destination channel = channel to close
     * @return command response APDU returned by JCRE Entry Point.
     * @throws CardProxyException
     */
    public ResponseAPDU manageChannelClose(int fromChannel, int toChannel)
        throws CardProxyException {
        // A close request is sent with Le 0.
        return manageChannelClose(fromChannel, toChannel, 0);
    }

    /**
     * Closes logical channel. Destination channel specified in command APDU
     * is defined by provided logical channel number.
     *
     * @param fromChannel originating logical channel, supported values are 0-19
     * @param toChannel destination logical channel, supported values are 0-19, channel to close
     * @param le value of Le to use in MANAGE CHANNEL APDU
     * @return command response APDU returned by JCRE Entry Point.
     * @throws CardProxyException
     */
    public ResponseAPDU manageChannelClose(int fromChannel, int toChannel, int le)
        throws CardProxyException {
        log(I18n.getString("start.managechannelclose",
                           Integer.toHexString(fromChannel),
                           Integer.toHexString(toChannel),
                           new Integer(le)));
        byte cla = getInterindustryChannelCLA(fromChannel);
        checkChannel(toChannel);
        CommandAPDU capdu = new CommandAPDU(cla,
                                            MANAGE_CHANNEL_INS,
                                            CHANNEL_CLOSE_P1,
                                            (byte)toChannel,
                                            new byte[0],
                                            le);
        return sendAPDU(capdu);
    }

    /**
     * Selects the applet on provided logical channel. Command APDU
     * is sent with an interindustry CLA byte.
     *
     * @param appletName unqualified name of the applet as declared in descriptor
     * @param logicalChannel logical channel to send command APDU
     * @return <code>Channel</code> object. <code>Channel.getLogicalChannel()</code>
     *         contains logical channel where command APDU was sent.
     * @throws CardProxyException
     */
    public Channel selectFile(String appletName, byte logicalChannel)
            throws CardProxyException {
        return selectFile(findApplet(appletName), logicalChannel, DEFAULT_LE);
    }

    /**
     * Selects the applet on provided logical channel. Command APDU
     * is sent with an interindustry CLA byte.
     *
     * @param appletName unqualified name of the applet as declared in descriptor
     * @param logicalChannel logical channel to send command APDU
     * @param le value of Le to use in SELECT APDU
     * @return <code>Channel</code> object. <code>Channel.getLogicalChannel()</code>
     *         contains logical channel where command APDU was sent.
     * @throws CardProxyException
     */
    public Channel selectFile(String appletName, byte logicalChannel, byte le)
            throws CardProxyException {
        return selectFile(findApplet(appletName), logicalChannel, le);
    }


    private Channel selectFile(AppletProperties applet,
                               byte logicalChannel, byte le)
            throws CardProxyException {
        log(I18n.getString("start.select.file",
                           applet.getClassName(),
                           new Byte(logicalChannel)));
        // The logical channel is range-checked here through getInterindustryChannelCLA. P2 0 and
        // the AID bytes form a select by DF name.
        byte cla = getInterindustryChannelCLA(logicalChannel);
        CommandAPDU capdu = new CommandAPDU(cla,
                                            SELECT_INS,
                                            SELECTION_BY_DF_NAME_P1,
                                            (byte)0,
                                            applet.getAID().getBytes(),
                                            le);
        ResponseAPDU answer = sendAPDU(capdu);
        // The Channel is built whatever the status word is. The sendSelectFile variants are the
        // ones that enforce an expected status.
        return new Channel(logicalChannel, answer);
    }

    /**
     * Returns interindustry logical channel CLA byte value for Channel Type 4
     * or Type 16, Full APDU.
     *
     * @param value logical channel number, supported values are 0-19,
     *        values 4-19 are mapped to 0x40 - 0x4F range as defined
     *        by Type 16 logical channels.
     * @return CLA byte value
     */
    public static byte getInterindustryChannelCLA(int value) {
        // Channels 0-3 fit the low two CLA bits directly, e.g. 3 gives 0x03.
        checkChannel(value);
        if (value < 4) {
            return (byte)value;
        }
        // Subtraction binds tighter than |, so this is TYPE16_MASK | (value - 4). For example, 4
        // gives 0x40, 5 gives 0x41 and 19 gives 0x4F.
        return (byte) (TYPE16_MASK | value - 4);
    }

    /**
     * Returns interindustry logical channel CLA byte value for Channel Type 4
     * or Type 16, Full and Chained APDU.
     *
     * @param value logical channel number, supported values are 0-19,
     *        values 4-19 are mapped to 0x40 - 0x4F range as defined
     *        by Type 16 logical channels.
     * @param isLast is it last command APDU of the chain
     * @return CLA byte value
     */
    protected static byte getInterindustryChannelCLA(int value, boolean isLast) {
        checkChannel(value);
        if (value < 4) {
            // A non-last command sets 0x10, e.g. channel 2 not last gives 0x12.
            return (byte)((isLast ? 0 : NOT_LAST_MASK) | value);
        }
        // Example: channel 6 not last gives 0x40 | 0x10 | 0x02 = 0x52.
        return (byte)(TYPE16_MASK | (isLast ? 0 : NOT_LAST_MASK) | value - 4);
    }

    /**
     * Returns interindustry logical channel CLA byte value for Channel
     * Type 4 or Type 16, Secure APDU.
     *
     * @param value logical channel number, supported values are 0-19.
     * @param isLast is it last command APDU of the chain
     * @param secureMask: for type of the channel
     * bits within 0xC (for type 4 channel, value between 0-3) or 0x20
     * (for type 16 channel, value between 4-19). For other values of the
     * secureMask exception is thrown.
     * @return CLA byte value
     */
    protected static byte getSecureInterindustryChannelCLA(int value,
            boolean isLast, int secureMask) {
        checkChannel(value);
        byte retValue;
        if (value < 4) {
            // secureMask must use only bits of 0x0C, so 0x00, 0x04, 0x08 and 0x0C pass. 0x00
            // yields the same CLA as the unsecured variant.
            if ((secureMask & 0xC) != secureMask) {
                throw new IllegalArgumentException(I18n.getString("incorrect.secure.mask.type4",
                                                                  Integer.toHexString(secureMask)));
            }
            retValue = (byte)((isLast ? 0 : NOT_LAST_MASK) |
                              secureMask | value);
        } else {
            // For channels 4-19 only 0x00 or 0x20 passes.
            if ((secureMask & 0x20) != secureMask) {
                throw new IllegalArgumentException(I18n.getString("incorrect.secure.mask.type16",
                                                                  Integer.toHexString(secureMask)));
            }
            // Example: channel 4, last, mask 0x20 gives 0x40 | 0x20 | 0x00 = 0x60.
            retValue = (byte) (TYPE16_MASK |
                               (isLast ? 0 : NOT_LAST_MASK) |
                               secureMask | value - 4);
        }
        return retValue;
    }

    /**
     * Returns propretary logical channel CLA byte value for Channel Type 4
     * or Type 16, Full APDU.
     *
     * @param value logical channel number, supported values are 0-19.
     * @return CLA byte value
     */
    protected static byte getProprietaryChannelCLA(int value) {
        checkChannel(value);
        if (value < 4) {
            // Example: channel 3 gives 0x83. The byte cast makes every proprietary CLA negative as
            // a Java byte.
            return (byte)(PROPRIETARY_MASK | value);
        }
        // Example: channel 19 gives 0x80 | 0x40 | 0x0F = 0xCF.
        return (byte) (PROPRIETARY_MASK | TYPE16_MASK | value - 4);
    }

    /**
     * Returns propretary logical channel CLA byte value for Channel Type 4
     * or Type 16, Full and Chained APDU.
     *
     * @param value logical channel number, supported values are 0-19.
     * @param isLast is it last command APDU of the chain.
     * @return CLA byte value
     */
    protected static byte getProprietaryChannelCLA(int value, boolean isLast) {
        checkChannel(value);
        if (value < 4) {
            return (byte)(PROPRIETARY_MASK | (isLast ? 0 : NOT_LAST_MASK) | value);
        }
        // Example: channel 5 not last gives 0x80 | 0x40 | 0x10 | 0x01 = 0xD1.
        return (byte)(PROPRIETARY_MASK | TYPE16_MASK |
                      (isLast ? 0 : NOT_LAST_MASK) | value - 4);
    }

    /**
     * Returns propretary logical channel CLA byte value for Channel
     * Type 4 or Type 16, Secure APDU.
     *
     * @param value logical channel number, supported values are 0-19,
     * @param isLast is it last command APDU of the chain.
     * @param secureMask: bits within 0xC (for type 4 channel, value between 0-3)
     * or 0x20 (for type 16 channel, value between 4-19)
     * @return CLA byte value
     */
    protected static byte getSecureProprietaryChannelCLA(int value,
            boolean isLast, int secureMask) {
        checkChannel(value);
        byte retValue;
        if (value < 4) {
            if ((secureMask & 0xC) != secureMask) {
                throw new IllegalArgumentException(I18n.getString("incorrect.secure.mask.type4",
                                                                  Integer.toHexString(secureMask)));
            }
            retValue = (byte)(PROPRIETARY_MASK |
                              (isLast ? 0 : NOT_LAST_MASK) |
                              secureMask | value);
        } else {
            if ((secureMask & 0x20) != secureMask) {
                throw new IllegalArgumentException(I18n.getString("incorrect.secure.mask.type16",
                                                                  Integer.toHexString(secureMask)));
            }
            // Example: channel 4, not last, mask 0x20 gives 0x80 | 0x40 | 0x10 | 0x20 = 0xF0.
            retValue = (byte) (PROPRIETARY_MASK | TYPE16_MASK |
                               (isLast ? 0 : NOT_LAST_MASK) |
                               secureMask | value - 4);
        }
        return retValue;
    }

    /**
     * Checks that channel value is in supported range 0-19
     *
     * @param value channel number to check
     * @throws IllegalArgumentException
     */
    protected static void checkChannel(int value) {
        // Both bounds are inclusive, so 0 and 19 are accepted, while negative values and 20 upward
        // throw.
        if (value > MAX_CHANNEL_NUMBER || value < 0) {
            throw new IllegalArgumentException(I18n.getString("incorrect.channel.number",
                                                              new Integer(value),
                                                              new Integer(MAX_CHANNEL_NUMBER)));
        }
    }
    /**
     * Returns array of logical channels on which the applet could be selected.
     * Returns an empty array if no logical channels are supported.
     *
     * @param appletName unqualified name of installed applet
     * @return array of logical channels numbers
     * @throws CardProxyException
     */
    protected byte[] getAvailableChannels(String appletName)
        throws CardProxyException {
        // The capacity is 20, one slot for every channel 0-19.
        ArrayList channels = new ArrayList(MAX_CHANNEL_NUMBER+1);
        // The loop variable is a byte, so this terminates only while MAX_CHANNEL_NUMBER stays
        // below 127.
        for (byte value = 0; value <= MAX_CHANNEL_NUMBER; value++) {
            // This sends a real SELECT with Le 0 on every channel 0-19, including channel 0, so
            // the card sees twenty selections of the applet.
            short status = selectFile(appletName, value, (byte)0).getSWStatus();
            // 0x6881 is logged as an unsupported channel and is not treated as an error. Any other
            // non-0x9000 status is logged as an incorrect response. Neither kind is added to the
            // result.
            if (status == (short)0x6881) {
                log("Logical channel number: " + value + " is not supported by JCRE");
            } else if (status != (short)0x9000) {
                log("Failed to open logical channel number: " + value);
                logIncorrectResponse("SELECT FILE",
                                     (short)0x9000,
                                     status);
            } else {
                channels.add(new Byte(value));
            }
        }

        // The channels stay in ascending order. The array is empty when no channel answered
        // 0x9000.
        byte[] retValue = new byte[channels.size()];
        for (int i=0; i<retValue.length; i++) {
            retValue[i] = ((Byte)channels.get(i)).byteValue();
        }
        log("JCRE supports following logical channels: " + Arrays.toString(retValue));
        return retValue;
    }

    /**
     * Opens logical channel, compares obtained status word with expected.
     * Triggers <code>ScriptFailException</code> if status words do not match.
     *
     * @param fromChannel originating channel, supported values are 0-19
     * @param toChannel channel number to open, value 0 tells JCRE Entry Point to
     *        assign the channel
     * @throws CardProxyException
     */
    protected void sendManageChannelOpen(int fromChannel, int toChannel)
        throws CardProxyException {
        sendManageChannelOpen(fromChannel, toChannel, (short)0x9000);
    }

    /**
     * Opens logical channel, compares obtained status word with expected.
     * Triggers <code>ScriptFailException</code> if status words do not match.
     *
     * @param fromChannel originating channel, supported values are 0-19
     * @param toChannel channel number to open, value 0 tells JCRE Entry Point to
     *        assign the channel
     * @param expectedStatus
     * @throws CardProxyException
     */
    protected void sendManageChannelOpen(int fromChannel, int toChannel, short expectedStatus)
        throws CardProxyException {
        // The Le rule is the same as in the two-argument manageChannelOpen.
        Channel result = manageChannelOpen(fromChannel, toChannel, toChannel == 0 ? 1 : 0);
        short status = result.getSWStatus();
        // The comparison is an exact short comparison, so expected values above 0x7FFF must be
        // passed cast, e.g. (short)0x9000.
        if (status != expectedStatus) {
            // The mask keeps negative shorts as four hex digits: (short)0x9000 prints as 9000 and
            // not ffff9000.
            String msg = I18n.getString("lcscript.openchannel.fail",
                                        Integer.toString(toChannel),
                                        Integer.toHexString(0xffff & expectedStatus),
                                        Integer.toHexString(0xffff & status));
            log(msg);
            throw new ScriptFailException(msg);
        }
    }

    /**
     * Sends SELECT APDU to selected channel.
     * Triggers <code>ScriptFailException</code> if status word in the response
     * to SELECT APDU does not match 0x9000 status word.
     *
     * @param appletName unqualified name of installed applet
     * @param channel channel number to send the command on
     * @throws CardProxyException
     */
    protected void sendSelectFile(String appletName, byte channel)
        throws CardProxyException {
        sendSelectFile(appletName, channel, (short)0x9000, DEFAULT_LE);
    }

        /**
     * Sends SELECT APDU to selected channel, check status word in response
     * APDU against expected value.
     * Triggers <code>ScriptFailException</code> if status word in response
     * APDU does not match expected.
     *
     * @param appletName unqualified name of installed applet
     * @param channel channel number to send the command on
     * @param expectedStatus
     * @throws CardProxyException
     */
    protected void sendSelectFile(String appletName, byte channel, short expectedStatus)
        throws CardProxyException {
        sendSelectFile(appletName, channel, expectedStatus, DEFAULT_LE);
    }

    /**
     * Sends SELECT APDU to the selected channel, check status word response
     * against expected value.
     * Triggers <code>ScriptFailException</code> if status word in response
     * APDU does not match expected.
     *
     * @param appletName unqualified name of installed applet
     * @param channel channel number to send the command on
     * @param expectedStatus expected status in response APDU
     * @param le value of Le to put in command APDU
     * @throws CardProxyException
     */
    protected void sendSelectFile(String appletName, byte channel, short expectedStatus, byte le)
        throws CardProxyException {
        // Passing the name through findApplet resolves the applet before the channel number is
        // checked.
        Channel result = selectFile(findApplet(appletName), channel, le);
        short status = result.getSWStatus();
        if (status != expectedStatus) {
            String msg = I18n.getString("lcscript.selectchannel.fail",
                                        Integer.toString(channel),
                                        Integer.toHexString(0xffff & expectedStatus),
                                        Integer.toHexString(0xffff & status));
            log(msg);
            throw new ScriptFailException(msg);
        }
    }

    /**
     * Closes logical channel, compares obtained status word with expected.
     * Triggers <code>ScriptFailException</code> if status words do not match.
     *
     * @param logicalChannel logical channel to close
     * @param fromChannel channel where command APDU is sent
     * @throws CardProxyException
     */
    protected void sendManageChannelClose(int fromChannel, int logicalChannel)
        throws CardProxyException {
        sendManageChannelClose(fromChannel, logicalChannel, (short)0x9000);
    }

    /**
     * Closes logical channel, compares obtained status word with expected.
     * Triggers <code>ScriptFailException</code> if status word in the
     * response from MANAGE CHANNEL APDU does not equal expected value.
     *
     * @param logicalChannel logical channel to close
     * @param fromChannel channel where command APDU is sent
     * @param expectedStatus expected status of the response APDU
     * @throws CardProxyException
     */
    protected void sendManageChannelClose(int fromChannel, int logicalChannel, short expectedStatus)
        throws CardProxyException {
        // A close request is sent with Le 0 whatever the caller expects.
        ResponseAPDU result = manageChannelClose(fromChannel, logicalChannel, 0);
        // sw() is narrowed to a short so it compares with the short expectedStatus. For example,
        // 0x9000 becomes (short)0x9000.
        short status = (short)result.sw();
        if (status != expectedStatus) {
            String msg = I18n.getString("lcscript.closechannel.fail",
                                        Integer.toString(logicalChannel),
                                        Integer.toHexString(0xffff & expectedStatus),
                                        Integer.toHexString(0xffff & status));
            log(msg);
            throw new ScriptFailException(msg);
        }
    }

    /**
     * Writes to log file an incorrect response warning
     *
     * @param cmd Command name, e.g., "SELECT FILE"
     * @param correctStatus status word expected
     * @param status obtained status word
     */
    protected void logIncorrectResponse(String cmd, int correctStatus, int status) {
        // Both values are masked to 16 bits so a negative short prints as four hex digits.
        log(I18n.getString("lcscript.incorrect.response",
                            cmd,
                            Integer.toHexString(0xffff & correctStatus),
                            Integer.toHexString(0xffff & status)));
    }
}
