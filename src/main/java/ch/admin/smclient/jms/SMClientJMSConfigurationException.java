/*
 * Checked exception that extends SMClientJMSException, so handlers catching the base type also
 * receive it.
 */
package ch.admin.smclient.jms;

/**
 * JMS Setup exception
 * 
 */
public class SMClientJMSConfigurationException extends SMClientJMSException {

	private static final long	serialVersionUID	= 1L;

	public SMClientJMSConfigurationException(String message) {
		super(message);
	}

	public SMClientJMSConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message defaults to the cause's toString(), or null for a null cause.
	 */
	public SMClientJMSConfigurationException(Throwable cause) {
		super(cause);
	}

}
