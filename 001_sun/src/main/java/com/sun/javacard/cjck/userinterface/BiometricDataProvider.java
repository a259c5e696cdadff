package com.sun.javacard.cjck.userinterface;

/**
 * Interface to be used by CJK to access biometric data 
 */
public interface BiometricDataProvider{
    
    /**
     * 
     * @return a list of all protocols represnted as 5 byte RID (returned as 
     * byte[][]
     */
         public byte[][] getAllBiometricProvidersRIDs();

    /**
     * @see getAllBiometricProvidersRIDs
     * @return the default protocol to be selected
     */
    public byte[] getDefaultBiometricProviderRID();
    
    /**
     * @param bioType (according to GlobalPlatform IDs 
*                  ISOBioBIT.BT_FINGERPRINT or ISOBioBIT.BT_FACIAL)
     * @param BRID 5 byte protocol RID
     */
    public boolean isSupportedBioType(byte bioType, byte[] BRID);
    
    /**
     * @param bioType (according to GlobalPlatform IDs 
*             ISOBioBIT.BT_FINGERPRINT or ISOBioBIT.BT_FACIAL)
     * @param BRID 5 byte protocol RID
     */      
    public byte[]  getAllInitParamValues(byte bioType, byte[] BRID) throws NoSuchBioTypeException;
    
    /**
     * @param BRID 5 byte protocol RID
     */
    public byte[] getSupportedBioTypes(byte[] BRID);

    /**
     * @param bioType (according to GlobalPlatform IDs 
*                  ISOBioBIT.BT_FINGERPRINT or ISOBioBIT.BT_FACIAL)
     * @param BRID 5 byte protocol RID
     * @param fingarID (one of  ISOBioBIT.IX_* as defined by GP)
     */
    public byte[] getReferenceBioTemplate(byte bioType, byte[] BRID, byte fingarID) throws NoSuchBioTypeException;

    /**
     * @param bioType (according to GlobalPlatform IDs 
*         ISOBioBIT.BT_FINGERPRINT or ISOBioBIT.BT_FACIAL)
     * @param BRID 5 byte protocol RID
     * @param fingarID (one of  ISOBioBIT.IX_* as defined by GP)
     */
    public byte[] getPositiveCandidate(byte bioType,byte[] BRID,byte fingarID) throws NoSuchBioTypeException;
    
    /**
     * @param bioType (according to GlobalPlatform IDs 
*             ISOBioBIT.BT_FINGERPRINT or ISOBioBIT.BT_FACIAL)
     * @param BRID 5 byte protocol RID
     * @param fingarID (one of  ISOBioBIT.IX_* as defined by GP)
     */
    public byte[] getNegativeCandidate(byte bioType, byte[] BRID, byte fingarID) throws NoSuchBioTypeException;
    
    /**
     * @param bioType (according to GlobalPlatform IDs 
*          ISOBioBIT.BT_FINGERPRINT or ISOBioBIT.BT_FACIAL)
     * @param BRID 5 byte protocol RID
     * @param fingarID (one of  ISOBioBIT.IX_* as defined by GP)
     */
    public byte[] getInvalidReferenceData(byte bioType, byte[]BRID, byte fingarID)throws NoSuchBioTypeException;

    /**
     * @param bioType (according to GlobalPlatform IDs 
*         ISOBioBIT.BT_FINGERPRINT or ISOBioBIT.BT_FACIAL)
     * @param BRID 5 byte protocol RID	
     * @param fingarID (one of  ISOBioBIT.IX_* as defined by GP)
     */
    public byte[] getInvalidCandidateData(byte bioType,byte[] BRID, byte fingarID) throws NoSuchBioTypeException;
}
