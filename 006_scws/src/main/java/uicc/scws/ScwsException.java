package uicc.scws;

import javacard.framework.CardRuntimeException;

/**
 * Thrown by a Smart Card Web Server extension; the reason says why.
 */
public class ScwsException extends CardRuntimeException {

    public ScwsException(short reason) {
        super(reason);
    }

    public static void throwIt(short reason) throws ScwsException {
        throw new ScwsException(reason);
    }
}
