/*
 * Script failure raised for an error response from the card, carrying three codes: a type, an
 * exception type and a detail value. The constructor formats all three into the I18n message and
 * stores them for the getters. The constants are named exception and error codes for comparison
 * with these fields.
 */
package com.sun.javacard.cjck.scripts.rmi;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.scripts.ScriptFailException;

public class ResponseException extends ScriptFailException {

    /**
     * Throwable through ServiceException form one code set, and ObjectError through
     * RMIProtocolError another. Their values overlap (for example 0x01 is both ArithmeticException
     * and ObjectError), so a code alone does not say which set it belongs to.
     */
    public static final int Throwable = 0x00;

    public static final int ArithmeticException = 0x01;

    public static final int ArrayIndexOutOfBoundsException = 0x02;

    public static final int ArrayStoreException = 0x03;

    public static final int ClassCastException = 0x04;

    public static final int Exception = 0x05;

    public static final int IndexOutOfBoundsException = 0x06;

    public static final int NegativeArraySizeException = 0x07;

    public static final int NullPointerException = 0x08;

    public static final int RuntimeException = 0x09;

    public static final int SecurityException = 0x0a;

    public static final int IOException = 0x0b;

    public static final int RemoteException = 0x0c;

    public static final int APDUException = 0x20;

    public static final int CardException = 0x21;

    public static final int CardRuntimeException = 0x22;

    public static final int ISOException = 0x23;

    public static final int PINException = 0x24;

    public static final int SystemException = 0x25;

    public static final int TransactionException = 0x26;

    public static final int UserException = 0x27;

    public static final int CryptoException = 0x30;

    public static final int ServiceException = 0x40;

    public static final int ObjectError = 0x01;

    public static final int MethodError = 0x02;

    public static final int ParamError = 0x03;

    public static final int NoResourceParam = 0x04;

    public static final int NoResourceResponce = 0x05;

    public static final int RMIProtocolError = 0x06;

    public static final int InternalError = 0xffff;

    private int type;

    private int exception_type;

    private int details;

    /**
     * Integer.toHexString adds no prefix or padding, so a type of 5 appears as "5" and 0x81
     * appears as "81".
     */
    public ResponseException(int type, int exception_type, int details) {
        super(I18n.getString("error.response.type", //$NON-NLS-1$
                Integer.toHexString(type), Integer
                .toHexString(exception_type), Integer
                .toHexString(details)));

        this.type = type;
        this.exception_type = exception_type;
        this.details = details;
    }

    public int getType() {
        return type;
    }

    public int getExceptionType() {
        return exception_type;
    }

    public int getDetails() {
        return details;
    }
}
