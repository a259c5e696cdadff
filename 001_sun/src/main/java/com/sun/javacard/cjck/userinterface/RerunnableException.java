package com.sun.javacard.cjck.userinterface;

/**
 * This exception indicates that a problem occured which maybe not a CJCK problem
 * but is an environment problem, somethign non-obvious needs to be done to
 * re-run the test.<p>
 * This is only used in a few cases where we have limited control about how a
 * test is run (e.g. test using component.debug() ).
 */
public class RerunnableException extends Exception {

	/**
	 * Creates a new Exception.
	 */
    public RerunnableException(String msg) {
        // Extends Exception rather than CardProxyException, so handlers catching
        // CardProxyException do not catch this.
        super(msg);
    }

	/**
	 * Creates a new Exception with a cause.
	 */
    public RerunnableException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
