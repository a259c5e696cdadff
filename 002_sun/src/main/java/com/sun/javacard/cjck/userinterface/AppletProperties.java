package com.sun.javacard.cjck.userinterface;

import com.sun.javacard.cjck.I18n;

import java.util.Hashtable;

/**
 * This class contains all the details of one applet. A single hashtable holds
 * any additional properties of the applet.
 */
public class AppletProperties {

    /**
     * Constants below are public limits; the setters in this class enforce only the AID,
     * parameter, code, data, stack and RAM limits.
     */
    public static final int MAJOR_VERSION = 2;
    public static final int MINOR_VERSION = 2;
    /**
     * AID length bounds are inclusive: 5 to 16 bytes pass. They are checked in the constructor,
     * setAID and setPackageAID.
     */
    public static final int MIN_AID_LENGTH = 5;
    public static final int MAX_AID_LENGTH = 16;

    public static final int MAX_PARMS_LENGTH = 32;
    /**
     * 5 * 1024 = 5120 bytes. setCodeBytes accepts 0 to 5120 inclusive.
     */
    public static final int MAX_CODE_BYTES = 5 * 1024; // bytes
    public static final int MAX_DATA_BYTES = 2 * 1024; // bytes
    public static final int MAX_STACK_BYTES = 128; // bytes
    public static final int MAX_RAM_BYTES = 128; // bytes

    //PRIVILEDGES
    public static final byte SECURITY_DOMAIN_PRIVILEDGE = (byte) 0x80;
    /**
     * This value shares the 0x80 bit with SECURITY_DOMAIN_PRIVILEDGE, as 0xA0 below also does, so
     * a bit test for 0x80 matches all three.
     */
    public static final byte DAP_VERIFICATION_PRIVILEDGE = (byte) 0xC0;
    public static final byte DELEGATED_MANAGEMENT_PRIVILEDGE = (byte) 0xA0;
    public static final byte CARD_LOCK_PRIVILEDGE = (byte) 0x10;
    public static final byte CARD_TERMINATE_PRIVILEDGE = (byte) 0x08;
    public static final byte DEFAULT_SELECTED_PRIVILEDGE = (byte) 0x04;
    public static final byte CVM_MANAGEMENT_PRIVILEDGE = (byte) 0x02;

    // Mandated DAP Verification
    public static final byte MANDATED_DAP_VERIFICATION_PRIVILEDGE = (byte) 0xC1;

    String packageName;
    AppletID packageAID;
    String className;
    AppletID AID;
    byte[] parmArray;
    int codeBytes;
    int dataBytes;
    int maxStack;
    int maxRam;

    Hashtable ht;
    private byte priviledges;
    // memory allocation
    private int volatileSpace;
    private int nonVolatileSpace;
    // system parameter
    private byte[] gpParameters;

    /**
     * Creates a new instance of <code>AppletProperties</code>.
     *
     * @param packageName name of package
     * @param packageAID  the AID of the package
     * @param className   name of the applet class
     *
     * @throws IllegalArgumentException if packageAID is shorter than 5 or larger than 16 bytes.
     */
    public AppletProperties(String packageName, AppletID packageAID, String className)
            throws IllegalArgumentException {
        // null is allowed for the package AID
        if ((packageAID != null)
                && ((packageAID.getBytes().length > MAX_AID_LENGTH)
                || (packageAID.getBytes().length < MIN_AID_LENGTH)
        )) {
            throw new IllegalArgumentException(I18n.getString("aid.out.range"));
        }
        this.packageName = packageName;
        this.className = className;
        this.packageAID = packageAID;
        this.AID = null;
        this.parmArray = null;
        this.codeBytes = -1; // if value is -1 it is not set yet
        // These fields keep the -1 unset marker until a setter runs. Setters accept only 0 and
        // above, so -1 never collides with a set value.
        this.dataBytes = -1;
        this.maxStack = -1;
        this.maxRam = -1;
        this.ht = new Hashtable();
    }

    /**
     * Set the applet's <code>AID</code>.
     *
     * @param AID applet AID.
     *
     * @throws IllegalArgumentException if it is shorter than 5 or larger than 16 bytes.
     */
    public void setAID(AppletID AID)
            throws IllegalArgumentException {
        // A null AID throws NullPointerException here, not IllegalArgumentException. The
        // constructor is the only place that accepts a null AID.
        if ((AID.getBytes().length > MAX_AID_LENGTH)
                || (AID.getBytes().length < MIN_AID_LENGTH)) {
            throw new IllegalArgumentException(I18n.getString("aid.out.range"));
        }

        this.AID = AID;
    }

    /**
     * Set the applet's package AID
     *
     * @param packAID package AID.
     *
     * @throws IllegalArgumentException if it is shorter than 5 or larger than 16 bytes.
     */
    public void setPackageAID(AppletID packAID)
            throws IllegalArgumentException {
        if ((packAID.getBytes().length > MAX_AID_LENGTH)
                || (packAID.getBytes().length < MIN_AID_LENGTH)) {
            throw new IllegalArgumentException(I18n.getString("aid.out.range"));
        }

        this.packageAID = packAID;
    }

    /**
     * Set the parameter array for the applet
     *
     * @param parms the parameter array
     *
     * @throws IllegalArgumentException if it is larger than 32 bytes.
     */
    public void setParms(byte[] parms)
            throws IllegalArgumentException {
        // A null array throws NullPointerException. A length of exactly 32 is accepted.
        if (parms.length > MAX_PARMS_LENGTH) {
            throw new IllegalArgumentException(I18n.getString("parameter.too.long"));
        }

        if (parms.length > 0) {
            // The bytes are copied, so later changes to the caller's array do not reach this
            // object.
            this.parmArray = new byte[parms.length];
            System.arraycopy(parms, 0, this.parmArray, 0, parms.length);
        } else {
            // An empty array is stored as null, so getParms returns null rather than a zero-length
            // array.
            this.parmArray = null;
        }
    }

    /**
     * Set the number of code bytes; it should not exceed the value set by MAX_CODE_BYTES.
     *
     * @throws IllegalArgumentException if n is negative or greater than MAX_CODE_BYTES
     */
    public void setCodeBytes(int n) throws IllegalArgumentException {
        if ((n < 0) || (n > MAX_CODE_BYTES)) {
            throw new IllegalArgumentException(I18n.getString("codebyte.out.range"));
        }
        this.codeBytes = n;
    }

    /**
     * Set the number of data bytes; it should not exceed the value set by MAX_DATA_BYTES.
     *
     * @throws IllegalArgumentException if n is negative or greater than MAX_DATA_BYTES
     */
    public void setDataBytes(int n) throws IllegalArgumentException {
        if ((n < 0) || (n > MAX_DATA_BYTES)) {
            throw new IllegalArgumentException(I18n.getString("databyte.out.range"));
        }
        this.dataBytes = n;
    }

    /**
     * Set the stack size; it should not exceed the value set by MAX_STACK_BYTES.
     */
    public void setMaxStack(int n) throws IllegalArgumentException {
        if ((n < 0) || (n > MAX_STACK_BYTES)) {
            throw new IllegalArgumentException(I18n.getString("stackvalue.out.range"));
        }
        this.maxStack = n;
    }

    /**
     * Set the number of RAM bytes; it should not exceed the value set by MAX_RAM_BYTES.
     */
    public void setMaxRam(int n) throws IllegalArgumentException {
        if ((n < 0) || (n > MAX_RAM_BYTES)) {
            throw new IllegalArgumentException(I18n.getString("rambyte.out.range"));
        }
        this.maxRam = n;
    }

    public void setProperty(String propertyName, String propertyValue) {
        // Hashtable throws NullPointerException for a null name or value.
        this.ht.put(propertyName, propertyValue);
    }

    public String getPackageName() {
        return this.packageName;
    }

    public AppletID getPackageAID() {
        return this.packageAID;
    }

    public String getClassName() {
        return this.className;
    }

    public AppletID getAID() {
        return this.AID;
    }

    public byte[] getParms() {
        // This returns the stored array itself, not a copy.
        return this.parmArray;
    }

    public String getParmString() {
        // parmArray is null until setParms receives a non-empty array. In that state the string
        // is empty. Bytes are decoded with the platform default charset.
        if (this.parmArray == null) {
            return "";
        }
        return new String(this.parmArray);
    }

    public int getCodeBytes() {
        return this.codeBytes;
    }

    public int getDataBytes() {
        return this.dataBytes;
    }

    public int getMaxStack() {
        return this.maxStack;
    }

    public int getMaxRam() {
        return this.maxRam;
    }

    public String getProperty(String propertyName) {
        // This returns null when no property was set under this name.
        return (String) this.ht.get(propertyName);
    }

    private static String toHeader() {
        StringBuffer sb = new StringBuffer();

        sb.append("'class name'").append("\t").append("'AID'");
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append(this.className + "\t");
        // The AID must be set first. A null AID throws NullPointerException here.
        byte[] aidBa = this.AID.getBytes();

        for (int i = 0; i < aidBa.length; i++) {
            // The mask keeps negative bytes from printing as ffffffxx. For example, (byte)0xA0
            // becomes 160 and prints as "a0". Digits are not zero-padded, so the bytes {0xA0,
            // 0x05} print as "0xa0:0x5".
            int n = aidBa[i] & 0xFF;

            if (i != 0) {
                sb.append(":");
            }
            sb.append("0x");
            sb.append(Integer.toHexString(n));
        }
        return sb.toString();
    }

    /**
     * Returns the priviledges of the applet
     *
     * @return priviledges of the applet
     */
    public byte getPriviledges() {
        return priviledges;
    }

    /**
     * Sets the priviledges for the applet
     *
     * @param priviledges the card Manager priviledges of the applet
     */
    public void setPriviledges(int priviledges) {
        // Only the low 8 bits are kept. For example, 0x1C1 is stored as (byte)0xC1.
        this.priviledges = (byte) priviledges;
    }

    /**
     * Returns the non-volatile memory allocation set by this applet
     *
     * @return NV bytes allocated by this applet
     */
    public int getNonVolatileSpace() {
        return nonVolatileSpace;
    }

    /**
     * Sets the non-volatile memory allocation set by this applet
     *
     * @param nonVolatileSpace non-volatile bytes allocated by this applet
     */
    public void setNonVolatileSpace(int nonVolatileSpace) {
        // Unlike the code and data setters, no range check is made, so any int, including a
        // negative one, is stored.
        this.nonVolatileSpace = nonVolatileSpace;
    }

    /**
     * Returns the volatile memory allocation set by this applet
     *
     * @return volatile bytes allocated by this applet
     */
    public int getVolatileSpace() {
        return volatileSpace;
    }

    /**
     * Sets the volatile memory allocation set by this applet
     *
     * @param volatileSpace volatile bytes allocated by this applet
     */
    public void setVolatileSpace(int volatileSpace) {
        this.volatileSpace = volatileSpace;
    }

    /**
     * Returns the system parameters of applet
     *
     * @return byte[] system parameters of applet
     */
    public byte[] getGPParameters() {
        return gpParameters;
    }

    /**
     * Sets the system parameters of applet
     */
    public void setGPParameters(byte[] systemParameters) {
        // The caller's array is stored without a copy, unlike setParms.
        this.gpParameters = systemParameters;
    }
}
