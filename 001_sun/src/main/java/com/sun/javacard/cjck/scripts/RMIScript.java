package com.sun.javacard.cjck.scripts;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.scripts.rmi.Parameter;
import com.sun.javacard.cjck.scripts.rmi.RemoteRef;
import com.sun.javacard.cjck.scripts.rmi.RemoteRefWithClass;
import com.sun.javacard.cjck.scripts.rmi.RemoteRefWithInterfaces;
import com.sun.javacard.cjck.scripts.rmi.ResponseException;
import com.sun.javacard.cjck.userinterface.AppletProperties;
import com.sun.javacard.cjck.userinterface.CardProxyException;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.javatest.Status;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Script for tests about Java card RMI implementation.
 * 
 */
public abstract class RMIScript extends LCScript {

    /**
     * Major and minor protocol version; a card reporting bytes 2 and 2 gives a version value of
     * 0x0202.
     */
    public static final int JC_RMI_MAJOR_VERSION = 2;
    public static final int JC_RMI_MINOR_VERSION = 2;

    public static final int FCI_TAG = 0x6F;
    public static final int APPLICATION_DATA_TAG = 0x6E;
    public static final int JC_RMI_DATA_TAG = 0x5E;
    public static final int ERROR_TAG = 0x99;
    public static final int EXCEPTION_SUBCLASS_TAG = 0x83;
    public static final int EXCEPTION_TAG = 0x82;
    public static final int NORMAL_TAG = 0x81;
    public static final int RMI_NORMAL_RESPONSE = 0x9000;
    public static final int RMI_SELECTION_SUCCESS = 0x9000;
    public static final int JC_RMI_ERROR_LENGTH = 6;
    /**
     * RMI data starts with two version bytes and the invoke instruction byte, so the response tag
     * sits at offset 3.
     */
    public static final int JC_RMI_DATA_OFFSET = 3;

    public static final int VOID = 1;
    public static final int BOOLEAN = 2;
    public static final int BYTE = 3;
    public static final int SHORT = 4;
    public static final int INT = 5;
    public static final int REMOTE_REF = 6;
    /**
     * Array types set this bit on the element type, e.g. BYTE_ARRAY is 0x10 | 3 = 0x13.
     */
    public static final int ARRAY = 0x10;
    public static final int BOOLEAN_ARRAY = ARRAY | BOOLEAN;
    public static final int BYTE_ARRAY = ARRAY | BYTE;
    public static final int SHORT_ARRAY = ARRAY | SHORT;
    public static final int INT_ARRAY = ARRAY | INT;

    /**
     * A null remote reference is encoded as two bytes of this value.
     */
    public static final byte NULL_TAG = (byte) 0xFF;
    /**
     * Set in the SELECT P2 byte when the selected object is described by its remote interfaces
     * rather than by its class.
     */
    public static final int INTERFACE_MASK = 16;

    public byte DEFAULT_RMI_LE = 127;

    /**
     * Secure mask used for the invocation CLA, zero by default.
     */
    public int SECURE_MASK = 0;

    /**
     * Partial selection byte, by default is 0.
     */
    private byte partialSelectionByte = 0;

    /**
     * Whether the object to be selected in the selection command send before
     * the remote method invocation is a Class.  This information is decided
     * when calling {@link #selectWithRMI(String, int, boolean)}.
     */
    private boolean isClass;

    /** Instruction of invoking method, decided by selection. */
    private byte invoke_ins;

    /** Version number got from the card. */
    private int version;

    /**
     * Select with Java Card RMI method. This can be used as a replacement of {@link
     * StdScript#select(String)} method.
     *
     * @param name name of the applet to be selected.
     * @param channel channel number to be used.
     * @param isClass true if this Applet is a java Class, else false.
     * @return a {@link RemoteRef} of the allocated Remote Object in this
     * Applet.
     * @throws CardProxyException CardProxy exception.
     * @throws UnexpectedSWException if the select is not successful.
     */
    public RemoteRef selectWithRMI(String name, int channel,
            boolean isClass) throws CardProxyException, UnexpectedSWException {
        return selectWithRMI(findApplet(name), channel, isClass);
    }

    /**
     * Select with Java Card RMI method. This can be used as a replacement of {@link
     * StdScript#select(com.sun.javacard.cjck.userinterface.AppletProperties)}
     * method.
     *
     * @param applet {@link AppletProperties} to be selected.
     * @param channel channel number to be used.
     * @param isClass true if this Applet is a java Class, else false.
     * @return a {@link RemoteRef} of the allocated Remote Object in this
     * Applet.
     * @throws CardProxyException CardProxy exception.
     * @throws UnexpectedSWException if the select is not successful.
     */
    public RemoteRef selectWithRMI(AppletProperties applet, int channel,
            boolean isClass) throws CardProxyException, UnexpectedSWException {

        log(I18n.getString("start.select.rmi", applet.getClassName(),
                new Integer(channel), isClass ? Boolean.TRUE : Boolean.FALSE));

        checkChannel(channel);
        byte CLA = getInterindustryChannelCLA(channel);
        // With no partial selection, P2 is 0x00 for a class and 0x10 for interfaces.
        byte selectionControl = (byte) (partialSelectionByte | (isClass ? 0x00
                : INTERFACE_MASK));

        CommandAPDU apdu = new CommandAPDU(
                CLA,  // interindustry CLA for the channel
                (byte) 0xa4,  // SELECT
                (byte) 0x04,  // P1 = 4, select by AID
                selectionControl,  // P2, partial selection and interface flag
                applet.getAID().getBytes(),  // AID bytes
                DEFAULT_RMI_LE);  // expected length of the RMI reference

        // Stored before sending because the reference parser reads this flag to choose between the
        // class layout and the interface layout.
        this.isClass = isClass;

        ResponseAPDU res = sendAPDU(apdu);
        if (res.sw() != 0x9000)
            throw new UnexpectedSWException(res);

        // Parsing also sets invoke_ins and version from the select response, so later invocations
        // depend on this call.
        return parseInitialRemoteRef(res);
    }

    /**
     * Get current invocation instruction byte. When using Java Card RMI, {@link #selectWithRMI(String, int, boolean)}
     * must be called first to decide which type of instruction will be used to
     * invoke the remote method.
     *
     * @return invocation instruction byte.
     */
    public byte getInvokeInstruction() {
        return this.invoke_ins;
    }

    /**
     * Invoke remote method in selected Remote Object, using method defined by
     * a {@link RemoteMethod}.
     *
     * @param method description of the  Remote Method to be invoked.
     * @param channel channel number to be used.
     * @param expected_type expected return value type.
     * @throws CardProxyException CardProxy exception.
     */
    public Parameter invokeRemoteMethod(RemoteMethod method,
            int channel, int expected_type) throws CardProxyException {
        // Uses the instruction byte from the last RMI selection; before any selection it is 0.
        return invokeRemoteMethod(method, channel, invoke_ins,
                        expected_type);
    }

    /**
     * Invoke remote method in selected Remote Object, using method defined by
     * a {@link RemoteMethod}.
     *
     * @param method description of the  Remote Method to be invoked.
     * @param channel channel number to be used.
     * @param invoke_ins instruction byte for the invocation.
     * @param expected_type expected return value type.
     * @throws CardProxyException CardProxy exception.
     */
    public Parameter invokeRemoteMethod(RemoteMethod method,
            int channel, int invoke_ins, int expected_type) throws CardProxyException {
        return invokeRemoteMethod(method, channel, invoke_ins, expected_type, DEFAULT_RMI_LE);
    }

    /**
     * Invoke remote method in selected Remote Object, using method defined by
     * a {@link RemoteMethod}.
     *
     * @param method description of the  Remote Method to be invoked.
     * @param channel channel number to be used.
     * @param invoke_ins instruction byte for the invocation.
     * @param expected_type expected return value type.
     * @param expected_le The Le of the invocation command.
     * @throws CardProxyException CardProxy exception.
     */
    public Parameter invokeRemoteMethod(RemoteMethod method,
            int channel, int invoke_ins, int expected_type, byte expected_le) throws CardProxyException {

        log(I18n.getString("start.invoke.remote.method", new Object[] {
                method, new Integer(channel),Integer.toHexString(invoke_ins), Integer.toHexString(expected_type)}));

        checkChannel(channel);
        // Invocations use the proprietary CLA with SECURE_MASK applied, unlike the interindustry
        // CLA of the select.
        byte CLA = getSecureProprietaryChannelCLA(channel, true, SECURE_MASK);

        CommandAPDU apdu = new CommandAPDU(CLA, (byte)invoke_ins,
                (byte) 2, (byte) 2, method.getData(), expected_le);

        ResponseAPDU resp = sendAPDU(apdu);

        if (resp.sw() != RMI_NORMAL_RESPONSE)
            throw new UnexpectedSWException(resp);

        TLV answer = new TLV(resp, 0, 0, resp.getLe());
        // Returns false only for a normal tag; error and exception tags throw ResponseException,
        // and unknown tags fail the check.
        if (!parseErrorOrException(answer, 0)) {
            if (expected_type == REMOTE_REF) {
                // A returned reference must follow the normal tag, so the reference begins at
                // offset 1.
                check(answer.getData(0) == NORMAL_TAG,
                        I18n.getString("unknown.tag.in.response"));
                return parseRemoteRefInternal(answer, 1);
            } else {
                check(resp.getLe() > 0, I18n.getString("response.should.contain.onebyte"));
                // The leading tag byte is dropped, e.g. an Le of 3 leaves 2 bytes of return data.
                byte[] data = new byte[resp.getLe() - 1];
                System.arraycopy(resp.getBytes(), 1, data, 0, data.length);
                return Parameter.parseReturnData(data, expected_type);
            }
        } else {
            return null;
        }
    }

    private RemoteRef parseInitialRemoteRef(ResponseAPDU apdu) throws CardProxyException {
        // The RMI data is nested three deep: FCI (0x6F), then application data (0x6E), then JC RMI
        // data (0x5E).
        TLV rmi = TLV.findTLV(JC_RMI_DATA_TAG, TLV.findTLV(
                APPLICATION_DATA_TAG, TLV.findTLV(FCI_TAG, apdu,
                0, apdu.getLe(), "FCI"), "APPLICATION_DATA"),
                "JC_RMI_DATA_TAG");

        // check length of this response
        check(rmi.offset + rmi.length == apdu.getLe(), I18n.getString("response.incorrectly.extended"));

        // Byte 2 of the RMI data is the instruction byte used by every later invocation.
        invoke_ins = (byte) rmi.getData(2);
        // Shift binds before the masks, so the version is the first byte times 256 plus the
        // second, e.g. 2 and 2 give 0x0202.
        version = 0xFF00 & rmi.getData(0) << 8 |
                rmi.getData(1);

        if (parseErrorOrException(rmi, JC_RMI_DATA_OFFSET)) {
            log(I18n.getString("rmi.protocal.error"));
            return null;  // Return null as there is no valid RemoteRef
        } else {
            // The reference starts one byte after the response tag at offset 3.
            return parseRemoteRefInternal(rmi, JC_RMI_DATA_OFFSET + 1);
        }
    }

    /**
     * Parsing RemoteRef from a TLV structure.
     *
     * @param offset offset of Remote Ref in the TLV
     * @return parsed Remote Reference.
     */
    private RemoteRef parseRemoteRefInternal(TLV rmi, int offset) throws CardProxyException {
        // Layout: a two-byte object id, then a length-prefixed hash, then either length-prefixed
        // package and class names, or an interface count followed by two length-prefixed strings
        // per interface.
        try {
            // A null reference must be exactly the last two bytes of the TLV; it yields an empty
            // RemoteRef.
            if (isNullResponse(rmi, offset))
                return new RemoteRef();

            // object id, then hash field
            int id = makeInt((byte) rmi.getData(offset), (byte) rmi.getData(offset + 1));
            offset += 2;
            String hash = new String(copyBytes(rmi, offset + 1, rmi
                    .getData(offset)), "UTF-8");
            // Skips the length byte plus the string, e.g. a hash length of 4 advances the offset
            // by 5.
            offset += 1 + rmi.getData(offset);

            if (isClass) {
                String pack = new String(copyBytes(rmi, offset + 1, rmi
                        .getData(offset)), "UTF-8");
                offset += 1 + rmi.getData(offset);

                String name = new String(copyBytes(rmi, offset + 1, rmi
                        .getData(offset)), "UTF-8");
                offset += 1 + rmi.getData(offset);

                // check length of RMI data
                check(offset == 
                      rmi.length, I18n.getString("response.incorrectly.extended"));

                return new RemoteRefWithClass(id, hash, pack, name);
            } else { // Remote Object
                // The interface count is a single byte, and each entry is read as a pair of
                // strings.
                int count = rmi.getData(offset++);
                String[][] interfaces = new String[count][2];
                for (int i = 0; i < count; i++) {
                    interfaces[i][0] = new String(copyBytes(rmi,
                            offset + 1, rmi.getData(offset)), "UTF-8");
                    offset += 1 + rmi.getData(offset);
                    interfaces[i][1] = new String(copyBytes(rmi,
                            offset + 1, rmi.getData(offset)), "UTF-8");
                    offset += 1 + rmi.getData(offset);
                }
                return new RemoteRefWithInterfaces(id, hash, interfaces);
            }
        } catch (UnsupportedEncodingException e) {
            throw new ScriptFailException(Status.error(
                    I18n.getString("unsupported.utf.encoding")));
        }
    }

    /**
     * Reads the tag byte at offset and only ever returns false; all other outcomes throw.
     */
    private boolean parseErrorOrException(TLV rmi,
                    int offset) throws CardProxyException {
        int type = rmi.getData(offset);
        switch (type) {
            case ERROR_TAG:
                // An error is the tag plus a two-byte code, so it must end the TLV exactly three
                // bytes after offset.
                check(rmi.length == offset + 3, I18n.getString("invalid.error.structure"));

                throw new ResponseException(
                        type, 0, makeInt(
                        (byte) rmi.getData(offset + 1), (byte) rmi
                        .getData(offset + 2)));

            case NORMAL_TAG:
                return false;
            case EXCEPTION_TAG:
            case EXCEPTION_SUBCLASS_TAG:
                // An exception is the tag, one type byte and a two-byte reason, so it must end the
                // TLV four bytes after offset.
                check(rmi.length == offset + 4, I18n.getString("invalid.exception.structure"));

                throw new ResponseException(
                        type,
                        rmi.getData(offset + 1),
                        makeInt((byte) rmi.getData(offset + 2), (byte) rmi
                        .getData(offset + 3)));

            default:

                check(false, I18n.getString("unknown.tag"));
                return false;  // it will never be reached
        }
    }

    /**
     * Check status == true, otherwise throw mes as CardProxyException
     */
    public static void check(boolean status,
            String mes) throws CardProxyException {
        if (!status)
            throw new CardProxyException(mes);
    }

    /**
     * Copy bytes from a TLV structure.
     *
     * @param rmi the TLV
     * @param offset offset to copy
     * @param length length to copy
     * @return bytes copied.
     */
    private static byte[] copyBytes(TLV rmi, int offset, int length) {

        debug(I18n.getString("tlv.tag.debug.info", new Object[] {
                    Integer.toHexString(rmi.tag),
                    Integer.toHexString(rmi.length), 
                    Integer.toHexString(offset), 
                    Integer.toHexString(length)
        }));

        // The length comes from a one-byte prefix in the response, and the bytes are copied one by
        // one through getData.
        byte[] dest = new byte[length];

        for (int i = 0; i < dest.length; i++) {
            dest[i] = (byte) rmi.getData(offset + i);
        }

        return dest;
    }

    /**
     * Whether a TLV is Null.
     * 
     * @param rmi TLV
     * @param offset check offset in TLV
     */
    private static boolean isNullResponse(TLV rmi, int offset) {
        // The two 0xFF bytes must also be the only remaining bytes of the TLV.
        return rmi.length == offset + 2
                && rmi.getData(offset) == 0xFF
                && rmi.getData(offset + 1) == 0xFF;
    }

    /**
     * Print message for debugging. Wrapping of logger.
     */
    public static void debug(Object o) {
        // Logged at FINEST, so it only appears when that level is enabled; a null argument is
        // printed as "null".
        Logger.global.log(Level.FINEST, o + "");
    }


}
