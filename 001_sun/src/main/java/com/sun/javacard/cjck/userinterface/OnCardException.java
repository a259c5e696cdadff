package com.sun.javacard.cjck.userinterface;

/**
 * An exception thrown on the card and reported by the status word 0x9Cxx. The test applets map
 * their exceptions to xx (see com.sun.tck.jc.internal.ExceptionToStatusGenerator): 1r
 * SystemException, 2r CryptoException and 3r APDUException with reason r, 15 out of memory,
 * F0 to FA the Java exceptions below.
 */
public class OnCardException extends RuntimeException {

    private static final String[] JAVA_EXCEPTIONS = {
        "java.lang.ArithmeticException", "java.lang.ArrayIndexOutOfBoundsException",
        "java.lang.ArrayStoreException", "java.lang.ClassCastException",
        "java.lang.IndexOutOfBoundsException", "java.lang.NegativeArraySizeException",
        "java.lang.NullPointerException", "java.lang.SecurityException",
        "java.lang.RuntimeException", "java.lang.Exception", "java.lang.Throwable"
    };

    private final String exceptionName;
    private final int reason;
    private final ResponseAPDU response;

    public OnCardException(String exceptionName, int reason, ResponseAPDU response) {
        super(exceptionName + ", reason " + reason);
        this.exceptionName = exceptionName;
        this.reason = reason;
        this.response = response;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public int getReason() {
        return reason;
    }

    public ResponseAPDU getResponseAPDU() {
        return response;
    }

    /** Creates the exception that SW2 = code of a 0x9Cxx status word stands for. */
    public static OnCardException create(int code, ResponseAPDU response) {
        int reason = code & 0x0F;
        switch (code >> 4) {
            case 1:
                return (code == 0x15) ? new OutOfMemoryOnCardException(reason, response)
                        : new OnCardException("javacard.framework.SystemException", reason, response);
            case 2:
                return new OnCardException("javacard.security.CryptoException", reason, response);
            case 3:
                return new OnCardException("javacard.framework.APDUException", reason, response);
            case 0xF:
                if (reason < JAVA_EXCEPTIONS.length) {
                    return new OnCardException(JAVA_EXCEPTIONS[reason], 0, response);
                }
        }
        return new OnCardException("0x9C" + Integer.toHexString(code), 0, response);
    }
}
