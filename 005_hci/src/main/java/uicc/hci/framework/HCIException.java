package uicc.hci.framework;

import javacard.framework.CardRuntimeException;

/**
 * Thrown by the HCI framework; the reason says why.
 */
public class HCIException extends CardRuntimeException {

    public HCIException(short reason) {
        super(reason);
    }
}
