package com.sun.javacard.cjck.userinterface;

/**
 * This exception is thrown for deployment related errors. The exception 
 * can also be thrown when the card capabilities to handle the deployment process
 * is not adequate. For example,when the card does not have adequate secure 
 * communication capabilities such as Secure Messaging or SSL.
 */
public class DeploymentException extends CardProxyException {

	/**
	 * Creates a new deployment exception.
	 */
	public DeploymentException(String msg) {
		// LoadClassFileCardService uses this constructor to rewrap FrameworkException messages.
		// The cause is not kept.
		super(msg);
	}	
	
	/**
	 * Creates a new deployment exception with a cause.
	 */	
	public DeploymentException(String msg, Throwable cause) {
		// Keeps the underlying cause for stack traces.
		super(msg, cause);
	}	
}
