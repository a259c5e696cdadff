/*
 * Checked exception holding a message and optionally a cause, both passed to Exception.
 */
package com.sun.javacard.cjck.userinterface;

public class CardSystemException extends java.lang.Exception{
    
    public CardSystemException(String msg){
        super(msg);
    }
    
    public CardSystemException(String msg, Throwable cause){
        super(msg, cause);
    }
    
}
