package com.sun.javacard.cjck.userinterface;

import com.sun.javacard.cjck.I18n;

import java.util.Hashtable;

public class AppletProperties {

    /*
     * CAP file related data
     */
    public static final int MAJOR_VERSION=2;
    /**
     * The MAX_ and MIN_ limits below are enforced by the setters; none is applied to the GP-only
     * fields.
     */
    public static final int MINOR_VERSION=2;
    public static final int MIN_AID_LENGTH=5;
    public static final int MAX_AID_LENGTH=16;
    public static final int MAX_PARMS_LENGTH=32;
    public static final int MAX_CODE_BYTES=5*1024;
    public static final int MAX_DATA_BYTES=2*1024;
    public static final int MAX_STACK_BYTES=128;
    public static final int MAX_RAM_BYTES=128;

    /*
     * GP privileges
     */

    public static final byte SECURITY_DOMAIN_PRIVILEDGE=(byte)0x80;
    /**
     * DAP verification and delegated management both include the 0x80 security-domain bit.
     */
    public static final byte DAP_VERIFICATION_PRIVILEDGE=(byte)0xC0;
    public static final byte DELEGATED_MANAGEMENT_PRIVILEDGE=(byte)0xA0;
    public static final byte CARD_LOCK_PRIVILEDGE=(byte)0x10;
    public static final byte CARD_TERMINATE_PRIVILEDGE=(byte)0x08;
    public static final byte DEFAULT_SELECTED_PRIVILEDGE=(byte)0x04;
    public static final byte CVM_MANAGEMENT_PRIVILEDGE=(byte)0x02;
    /**
     * 0xC0 | 0x01 gives 0xC1.
     */
    public static final byte MANDATED_DAP_VERIFICATION_PRIVILEDGE=
        DAP_VERIFICATION_PRIVILEDGE|0x01;

    /*
     * CAP file related data
     */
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


    /*
     * GP only data
     */
    private byte   priviledges;
    private int    volatileSpace;
    private int    nonVolatileSpace;
    private byte[] gpParameters;

    public AppletProperties(String packageName, AppletID packageAID,
            String className)
    throws IllegalArgumentException
    {
        // A null packageAID is accepted here, but setPackageAID requires a non-null AID.
        if((packageAID!=null) && ((packageAID.getBytes().length> MAX_AID_LENGTH ) ||
                                 (packageAID.getBytes().length< MIN_AID_LENGTH )    ))
            throw new IllegalArgumentException(I18n.getString("aid.out.range"));

        this.packageName=packageName;
        this.className=className;
        this.packageAID=packageAID;

        // -1 marks an unset limit. The setters accept only 0..max, so -1 can never come from a
        // setter.
        AID=null;
        parmArray=null;
        codeBytes=-1;
        dataBytes=-1;
        maxStack=-1;
        maxRam=-1;
        ht=new Hashtable();
    }

    public void setAID(AppletID AID) throws IllegalArgumentException{
        if (AID.getBytes().length > MAX_AID_LENGTH ||
            AID.getBytes().length < MIN_AID_LENGTH    )
            throw new IllegalArgumentException(I18n.getString("aid.out.range") );
        this.AID=AID;
    }

    public void setPackageAID(AppletID packAID) throws IllegalArgumentException{
        if (packAID.getBytes().length > MAX_AID_LENGTH ||
            packAID.getBytes().length < MIN_AID_LENGTH   )
            throw new IllegalArgumentException(I18n.getString("aid.out.range"));
        packageAID=packAID;
    }

    public void setParms(byte[] parms) throws IllegalArgumentException{
        // The length is checked before anything else, so a null array fails on this line.
        if(parms.length>MAX_PARMS_LENGTH) {
            throw new IllegalArgumentException(
                    I18n.getString("parameter.too.long"));//$NON-NLS-1$
        }
        // The array is copied, so later changes by the caller do not affect it. An empty array is
        // stored as null, so getParms returns null for both unset and empty.
        if(parms.length>0){
            parmArray=new byte[parms.length];
            System.arraycopy(parms,0,parmArray,0,parms.length);
        } else {
            parmArray=null;
        }
    }

    public void setCodeBytes(int n) throws IllegalArgumentException{
        if(n<0 || n>MAX_CODE_BYTES){
            throw new IllegalArgumentException(
                    I18n.getString("codebyte.out.range"));
        }
        codeBytes=n;
    }

    public void setDataBytes(int n) throws IllegalArgumentException{
        if(n<0 || n>MAX_DATA_BYTES){
            throw new IllegalArgumentException(
                    I18n.getString("databyte.out.range"));
        }
        dataBytes=n;
    }

    public void setMaxStack(int n) throws IllegalArgumentException{
        if(n<0 || n>MAX_STACK_BYTES){
            throw new IllegalArgumentException(
                    I18n.getString("stackvalue.out.range"));
        }
        maxStack=n;
    }

    public void setMaxRam(int n) throws IllegalArgumentException{
        if(n<0 || n>MAX_RAM_BYTES){
            throw new IllegalArgumentException(
                    I18n.getString("rambyte.out.range"));
        }
        maxRam=n;
    }

    public void setProperty(String propertyName,String propertyValue){
        // Hashtable rejects null keys and null values.
        ht.put(propertyName,propertyValue);
    }

    public String getPackageName() {
        return packageName;
    }

    public AppletID getPackageAID() {
        return packageAID;
    }

    public String getClassName() {
        return className;
    }

    public AppletID getAID() {
        return AID;
    }

    public byte[] getParms() {
        return parmArray;
    }

    public String getParmString() {
        // Decodes using the platform default charset.
        if (parmArray == null) {
            return "";
        }
        return new String(parmArray);
    }

    public int getCodeBytes(){
        return codeBytes;
    }

    public int getDataBytes(){
        return dataBytes;
    }

    public int getMaxStack(){
        return maxStack;
    }

    public int getMaxRam(){
        return maxRam;
    }

    public String getProperty(String propertyName){
         return (String)ht.get(propertyName);
    }

    private static String toHeader(){
        // The column headings match the layout of toString: class name, a tab, then the AID.
        StringBuffer sb=new StringBuffer();
        sb.append("'class name'");//$NON-NLS-1$
        sb.append("\t");    //$NON-NLS-1$
        sb.append("'AID'");//$NON-NLS-1$
        return sb.toString();
    }

    @Override
    public String toString(){
        // Requires AID to be set first. Bytes are unpadded hex joined by ':', e.g. {0x0a, 0xff}
        // gives "0xa:0xff".
        StringBuffer sb=new StringBuffer();
        sb.append(className+"\t");      //$NON-NLS-1$
        byte[] aidBa=AID.getBytes();
        for(int i=0;i<aidBa.length;i++){
            int n=aidBa[i]&0xff;
            if(i!=0) sb.append(":");    //$NON-NLS-1$
            sb.append("0x");            //$NON-NLS-1$
            sb.append(Integer.toHexString(n));
        }
        return sb.toString();
    }


    /**
     * NOTE: this property is only for GP applet handling
     * property returns the card lifecycle privieledges of the applet.
     * GP defined values are:
     * SECURITY_DOMAIN_PRIVILEDGE           - Security Domain
     * CARD_LOCK_PRIVILEDGE                 - Card Lock Privileged
     * CARD_TERMINATE_PRIVILEDGE            - Card Terminate Privileged
     * DEFAULT_SELECTED_PRIVILEDGE          - Default Selected Privileged
     * CVM_MANAGEMENT_PRIVILEDGE            - CVM Management Privileged
     * DAP_VERIFICATION_PRIVILEDGE          - DAP Verification
     * DELEGATED_MANAGEMENT_PRIVILEDGE      - Delegated Management
     * MANDATED_DAP_VERIFICATION_PRIVILEDGE - Mandated DAP Verification
     * @return a byte artbitfield containing the privieledges
     * */
    public byte getPriviledges(){
        return priviledges;
    }

    /**
     * NOTE: this property is only for GP applet handling
     * set card lifecycle privieledges of the applet.
     * @param n - an or of the above defined GP privieledges
     * */
    public void setPrivileges(int n){
        // Only the low 8 bits are kept, e.g. 0x1C1 becomes 0xC1.
        priviledges=(byte)n;
    }

    /**
     * NOTE: this property is only for GP applet handling
     * returns the amount of non volatile space made available at install time
     * @return the amount of non volatile space the applet has to store object
     *         data.
     * */
    public int getNonVolatileSpace(){
        return nonVolatileSpace;
    }

    /**
     * NOTE: this property is only for GP applet handling
     * sets the amount of non volatile space the applet gets at install time
     * @param n - the amount of non volatile space the applet should get
     * */
    public void setNonVolatileSpace(int n){
        nonVolatileSpace=n;
    }

    /**
     * NOTE: this property is only for GP applet handling
     * returns the amount of volatile space made available at install time
     * @return the amount of volatile space the applet has to store object
     *         data.
     * */
    public int getVolatileSpace(){
        return volatileSpace;
    }

    /**
     * NOTE: this property is only for GP applet handling
     * sets the amount of volatile space the applet gets at install time
     * @param n - the amount of volatile space the applet should get
     * */
    public void setVolatileSpace(int n){
        volatileSpace=n;
    }

    /**
     * NOTE: this property is only for GP applet handling
     * returns the install parameters used for the applet. The application is
     * responsible for properly building the parameter array as specified in
     * the GP spec.
     * @return the bytes passed as install parameters
     * */
    public byte[] getGPParameters(){
        return gpParameters;
    }

    public void setGPParameters(byte[] systemParameters){
        // Stores the caller's array without copying it.
        gpParameters=systemParameters;
    }
}
