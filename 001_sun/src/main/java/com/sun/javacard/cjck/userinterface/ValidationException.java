package com.sun.javacard.cjck.userinterface;

/**
 * This indicates that the card is not in a stable state. The usual reason
 * for this exception is re-installation fails to re-sync the
 * state of the card and the card cannot be used.  The exception description 
 * indicates the problem in detail (e.g. the name of the associated files).
 * <p>
 * This exception may be thrown by tests that are required to be run
 * to keep the card in a stable state. If the test fails due to infrastructure
 * problems, the test can be re-run or re-installation needs to be done.
 */
public class ValidationException extends CardProxyException {

	/**
	 * Creates a new <code>ValidationException</code> with a detailed message.
	 * @param msg
	 *            the detailed message.
	 */
	public ValidationException(String msg) {
		// Extends CardProxyException, so handlers for that type also catch this one. Only a
		// message is carried, no cause.
		super(msg);
	}
}
