package com.sun.javacard.cjck.userinterface;

/**
 * The base of the exceptions that the card proxy and its card services throw. It is a
 * CardSystemException, so the terminal pool and CardTest, which declare and catch that, also
 * pass on the card services' failures (FatalException among them).
 */
public class CardProxyException extends CardSystemException {

    public CardProxyException(String msg) {
        super(msg);
    }

    public CardProxyException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
