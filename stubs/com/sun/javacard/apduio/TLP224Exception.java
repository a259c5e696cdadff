// Stand-in for the reference kit's APDU I/O library (the real one can't be had): the error of a
// card link that answers with a failure frame.
package com.sun.javacard.apduio;

public class TLP224Exception extends Exception {
    public TLP224Exception(String message) {
        super(message);
    }
}
