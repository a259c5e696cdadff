package com.sun.javacard.cjck.userinterface;

/**
 * This exception is thrown when a framework based error occurs.
 * For example, when a card service is started when one is already
 * running.
 */
public class FrameworkException extends CardProxyException {
	
	/**
	 * Creates a new <code>FrameworkException</code>.
	 */
	public FrameworkException(String msg) {
		// Carries only a message. No constructor takes a cause.
		super(msg);	
	} 
}
