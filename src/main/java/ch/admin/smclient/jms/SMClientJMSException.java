/*
 * Common checked base exception for the JMS package; each constructor passes its arguments
 * unchanged to Exception.
 */
package ch.admin.smclient.jms;

/**
 * Basic JMS Exception
 * 
 */
public class SMClientJMSException extends Exception {

	private static final long	serialVersionUID	= 1L;

	public SMClientJMSException(String message) {
		super(message);
	}

	/**
	 * The cause is kept for getCause() and printed in stack traces.
	 */
	public SMClientJMSException(String message, Throwable cause) {
		super(message, cause);
	}

	public SMClientJMSException(Throwable cause) {
		super(cause);
	}
}
