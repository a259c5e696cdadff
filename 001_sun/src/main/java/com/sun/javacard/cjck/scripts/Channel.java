package com.sun.javacard.cjck.scripts;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;

/**
 * Represents logical channel after call to initialize().<br> Accessors to the
 * result of "open channel" command
 */

public class Channel {

    /**
     * ID of the channel.<br>
     * The channel is open if ID >= 0
     */
    private int id;

    /**
     * Last SW status for this channel. <br>
     * This is a result to the openLogicalChannel() call.
     */
    private short sw_status;

    /**
     * APDU, returned by openLogicalChannel() call.<br>
     * It contains applet's response for SELECT command, if AID was specified in
     * the openLogicalChannel() call.
     */
    private ResponseAPDU apdu;

    /**
     * Creates new Channel
     * 
     * @param id
     *            ID of the channel.<br>
     *            The channel is open if ID >= 0
     * @param apdu
     *            APDU, returned by openLogicalChannel() call.<br>
     *            It contains applet's response for SELECT command, if AID was
     *            specified in the openLogicalChannel() call.
     */
    public Channel(int id, ResponseAPDU apdu) {
        // The apdu must not be null, because its status word is read here and saved as this
        // channel's status.
        this.id = id;
        this.apdu = apdu;
        // The status is narrowed to a short, so 0x9000 is stored as a negative value; toString
        // masks it back to 16 bits.
        this.sw_status = (short) apdu.sw();
    }

    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#getChannelNumber(byte)
     */
    public int getChannelNumber() {
        return id;
    }

    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#getSWStatus(Channel)
     */
    public short getSWStatus() {
        return sw_status;
    }

    /**
     * <p>
     * Sets the correct CLA byte (first byte in APDU) for APDU command to be
     * delivered thru logical channel. The two lowest bits of the CLA byte are
     * set from the channel ID.</p>
     */

    public CommandAPDU createAPDUtoChannel(byte[] aCommandApdu) {
        // A negative id marks a channel that is not open, so no command can be built for it.
        if (id < 0)
            throw new IllegalArgumentException(
                    I18n.getString("channel.not.open"));

        // Only the upper nibble of CLA is checked; 0x0X, 0x8X, 0x9X and 0xAX pass and any other
        // class is rejected.
        int iLoClaByte = 0xF0 & aCommandApdu[0];
        // normal CLA , secure messaging, secure MES+MAC
        if (iLoClaByte != 0x00 && iLoClaByte != 0x80 && iLoClaByte != 0x90
                && iLoClaByte != 0xA0)
            // supported CLA
            throw new IllegalArgumentException(
                    I18n.getString("incorrect.cla")); //$NON-NLS-1$

        // This changes the caller's array in place. Only the two low bits of id are used, and they
        // are ORed into the existing bits, e.g. CLA 0x80 with id 2 gives 0x82.
        aCommandApdu[0] |= (byte) (id & 0x03);

        CommandAPDU command_apdu = new CommandAPDU(aCommandApdu);
        return command_apdu;
    }

    /**
     * @see com.sun.javacard.cjck.scripts.ScriptAPI#getLastAPDU(Channel)
     */
    public ResponseAPDU getApdu() {
        return apdu;
    }

    @Override
    public String toString() {
        // The status is masked so it prints as four hex digits, e.g. "9000" rather than
        // "ffff9000".
        return I18n.getString("channel.number",
                new Integer(getChannelNumber()), Integer
                        .toHexString(getSWStatus() & 0xffff));
    }
}
