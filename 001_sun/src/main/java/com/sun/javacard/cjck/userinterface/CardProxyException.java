package com.sun.javacard.cjck.userinterface;

/**
 * The base of the exceptions that the card proxy and its card services throw.
 */
public class CardProxyException extends Exception {

    public CardProxyException(String msg) {
        super(msg);
    }

    public CardProxyException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
