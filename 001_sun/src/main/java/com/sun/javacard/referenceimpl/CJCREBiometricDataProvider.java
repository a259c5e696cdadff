package com.sun.javacard.referenceimpl;

import com.sun.javacard.cjck.userinterface.BiometricDataProvider;
import com.sun.javacard.cjck.userinterface.NoSuchBioTypeException;

/**
 * This iplementation of BiometricDataProvider is used by CJCK to determine
 * the set of BioTypes supported on the current card.
 */
public class CJCREBiometricDataProvider implements BiometricDataProvider {

    /** Sun Reference Implementation Biometric Service Provider RID. */
    private static final byte[] SunRID = new byte[]{
        (byte) 0xA0, 0x00, 0x00, 0x00, 0x62
    };

    /** Minimal password for RI */
    private static final byte[] REFERENCE_PASSWORD = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
    /** Positive password for RI */
    private static final byte[] POSITIVE_PASSWORD = REFERENCE_PASSWORD;
    /** Negative password for RI */
    private static final byte[] NEGATIVE_PASSWORD = new byte[]{8, 7, 6, 5, 4, 3, 2, 1};
    /** Wrong Password for RI */
    private static final byte[] WRONG_PASSWORD = new byte[]{0x00, 0x00};

    /**
     * Get the RIDs of biometric service providers supported by the current card.
     * @return a list of biometric service provider RIDs.
     */
    public byte[][] getAllBiometricProvidersRIDs() {
        // A new outer array is built on each call, but it holds the shared SunRID array itself.
        // Callers must not modify it.
        return new byte[][]{SunRID};
    }

    /**
     * Get the default biometric service provider's RID.
     * @return the RID of the default biometric service provider.
     */
    public byte[] getDefaultBiometricProviderRID() {
        // Returns the shared static array, not a copy.
        return SunRID;
    }

    /**
     * Check whether the specified BioType is supported by a BSP.
     * @param bioType the requested BioType
     * @param RID RID of the BSP. If null, default BSP RID is assumed.
     * @return true if bioType is supported, false otherwise
     */
    public boolean isSupportedBioType(byte bioType, byte[] RID) {
        // A null RID means the default, which is SunRID. Only a non-null foreign RID is rejected.
        if (RID != null && !isSunRID(RID)) {
            return false;
        }
        if (bioType == BioBuilder.PASSWORD) {
            return true;
        }
        return false;
    }

    /**
     * Get all possible allowed values various BioTypes can be initialized with.
     * @param bioType the requested BioType
     * @param RID BSP RID. If null, default BSP RID is assumed.
     * @return all possible allowed values various BioTypes can be initialized with.
     * @throws NoSuchBioTypeException in case requested BioType is not supported.
     */
    public byte[] getAllInitParamValues(byte bioType, byte[] RID) throws NoSuchBioTypeException {
        // A foreign RID yields null instead of an exception. The exception is thrown only for an
        // unknown bioType under the Sun RID.
        if (RID != null && !isSunRID(RID)) {
            return null;
        }
        switch (bioType) {
            case BioBuilder.PASSWORD:
                // The password type takes no init parameter values, so the array is empty.
                return new byte[]{};
        }
        throw new NoSuchBioTypeException("Unsopported bio type :" + bioType);
    }

    /**
     * Get all of the bio types supported by the specified BSP.
     * @param RID BSP RID. If null, default BSP RID is assumed.
     * @return all BioTypes supported by the specified BSP.
     */
    public byte[] getSupportedBioTypes(byte[] RID) {
        if (RID != null && !isSunRID(RID)) {
            return null;
        }
        return new byte[]{BioBuilder.PASSWORD};
    }

    /**
     * Get reference biometric template data of the specified type and RID and
     * instantiated with specified initParam value.
     * @param bioType the requested BioType.
     * @param RID BSP RID. If null, default BSP RID is assumed.
     * @param initParam the reference data value is instantiated with.
     * @return a sample biometric template data.
     * @throws NoSuchBioTypeException in case requested BioType is not supported.
     */
    public byte[] getReferenceBioTemplate(byte bioType, byte[] RID, byte initParam) throws NoSuchBioTypeException {
        if (RID != null && !isSunRID(RID)) {
            return null;
        }
        switch (bioType) {
            case BioBuilder.PASSWORD:
                // Returns the shared static array. Changing it would also change
                // POSITIVE_PASSWORD, since both fields refer to the same array.
                return REFERENCE_PASSWORD;
        }
        throw new NoSuchBioTypeException("Unsopported bio type :" + bioType);
    }

    /**
     * Get a candidate biometric data of the specified type and initParam value which is
     * positively matched to reference data with the same initParam value.
     * @param bioType the requested BioType.
     * @param RID BSP RID. If null, default BSP RID is assumed.
     * @param initParam the candidate data value is instantiated with.
     * @return a candidate biometric data.
     * @throws NoSuchBioTypeException in case requested BioType is not supported.
     */
    public byte[] getPositiveCandidate(byte bioType, byte[] RID, byte initParam) throws NoSuchBioTypeException {
        if (RID != null && !isSunRID(RID)) {
            return null;
        }
        switch (bioType) {
            case BioBuilder.PASSWORD:
                // This is the same array as the reference template, so it always matches.
                return POSITIVE_PASSWORD;
        }
        throw new NoSuchBioTypeException("Unsopported bio type :" + bioType);
    }

    /**
     * Get a candidate biometric data of the specified type and initParam value which is
     * negatively matched to reference data with the same initParam value.
     * @param bioType the requested BioType.
     * @param RID BSP RID. If null, default BSP RID is assumed.
     * @param initParam the candidate data value is instantiated with.
     * @return a candidate biometric data.
     * @throws NoSuchBioTypeException in case requested BioType is not supported.
     */
    public byte[] getNegativeCandidate(byte bioType, byte[] RID, byte initParam) throws NoSuchBioTypeException {
        if (RID != null && !isSunRID(RID)) {
            return null;
        }
        switch (bioType) {
            case BioBuilder.PASSWORD:
                // Same length as the reference but with the bytes reversed, so it never matches.
                return NEGATIVE_PASSWORD;
        }
        throw new NoSuchBioTypeException("Unsopported bio type :" + bioType);
    }

    /**
     * Get biometric template data which doesn't present on card of the specified
     * type and RID.
     * @param bioType the requested BioType.
     * @param RID BSP RID. If null, default BSP RID is assumed.
     * @param initParam the candidate data value is instantiated with.
     * @return a sample biometric template data.
     * @throws NoSuchBioTypeException in case requested BioType is not supported.
     */
    public byte[] getInvalidReferenceData(byte bioType, byte[] RID, byte initParam) throws NoSuchBioTypeException {
        if (RID != null && !isSunRID(RID)) {
            return null;
        }
        switch (bioType) {
            case BioBuilder.PASSWORD: // non-zero length password
                // Two bytes, so it is non-empty and differs in length from the 8-byte reference.
                return WRONG_PASSWORD;
        }
        throw new NoSuchBioTypeException("Unsopported bio type :" + bioType);
    }

    /**
     * Get biometric candidate data which is not matched to any reference data
     * present on card of the specified type and RID.
     * @param bioType the requested BioType.
     * @param RID BSP RID. If null, default BSP RID is assumed.
     * @param initParam the candidate data value is instantiated with.
     * @return a candidate biometric data.
     * @throws NoSuchBioTypeException in case requested BioType is not supported.
     */
    public byte[] getInvalidCandidateData(byte bioType, byte[] RID, byte initParam) throws NoSuchBioTypeException {
        if (RID != null && !isSunRID(RID)) {
            return null;
        }
        switch (bioType) {
            case BioBuilder.PASSWORD:
                // An empty candidate, which matches no reference data.
                return new byte[]{};
        }
        throw new NoSuchBioTypeException("Unsopported bio type :" + bioType);
    }

    /**
     * Comparator for SunRID.
     * @param RID the RID to be compared.
     * @return true is given RID corresponds to SunRID.
     */
    private boolean isSunRID(byte[] RID) {
        // Expects a non-null RID. Every caller checks for null first.
        if (RID.length != SunRID.length) {
            return false;
        }
        for (int i = 0; i < RID.length; i++) {
            if (RID[i] != SunRID[i]) {
                return false;
            }
        }
        return true;
    }

}
