package com.sun.javacard.cjck.userinterface;

/**
 * Exception thrown by BiometricDataProvider methods when corresponding
 * biometric type is not supported.
 */
public class NoSuchBioTypeException extends Exception {

    /**
     * Constructs a NoSuchBioTypeException with the specified
     * detail message.
     * @param errorMessage the detail message
     */
    public NoSuchBioTypeException(String errorMessage) {
        // A checked exception, so callers of the provider methods must catch or declare it.
        super(errorMessage);
    }
}
