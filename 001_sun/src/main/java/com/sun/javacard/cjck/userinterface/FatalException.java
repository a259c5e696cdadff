package com.sun.javacard.cjck.userinterface;

/**
 * A failure that the current test can not recover from. Its scope tells what failed: the card
 * reader (CAD), the card, or the whole set of readers (CAD_SYSTEM).
 */
public class FatalException extends CardProxyException {

    public enum Scope { CAD, Card, CAD_SYSTEM }

    private final Scope scope;

    public FatalException(Scope scope, String msg) {
        super(msg);
        this.scope = scope;
    }

    public Scope getScope() {
        return scope;
    }
}
