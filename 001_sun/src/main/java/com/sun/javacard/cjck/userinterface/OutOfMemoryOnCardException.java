package com.sun.javacard.cjck.userinterface;

/** This exception is thrown when a test is failed because installation or
 * instantiation failed due to lack of memory on card. */
public class OutOfMemoryOnCardException extends OnCardException {

	/** Creates a new OutOfMemoryOnCardException.  */
	public OutOfMemoryOnCardException() {
		// No card response exists here, so reason is 0 and the response APDU is null.
		super("Insufficient_Memory(0x07)", 0, null);
	}
	
	/**
	 * Creates a new OutOfMemoryOnCardException with 
	 * message and response APDU.
	 * @param reason reason from the card.
	 * @param responseAPDU the response APDU. The error code can be obtained using
	 * responseAPDU.getSW(). 
	 */
	public OutOfMemoryOnCardException(int reason, ResponseAPDU responseAPDU) {
		// Passes the card's reason and response through unchanged, under a fixed exception class
		// name.
		super("javacard.framework.SystemException", reason, responseAPDU);
	}

}
