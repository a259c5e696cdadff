// Stand-in for the reference kit's APDU script tool (the real one can't be had): a script error.
package com.sun.javacard.apdutool;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
