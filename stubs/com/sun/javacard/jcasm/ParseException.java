// Stand-in for the kit's assembler (the real one can't be had): the error its parser throws.
package com.sun.javacard.jcasm;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
