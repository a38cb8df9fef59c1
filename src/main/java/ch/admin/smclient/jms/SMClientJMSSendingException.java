/*
 * Checked exception extending SMClientJMSException, separate from the configuration variant so
 * callers can catch the two cases apart.
 */
package ch.admin.smclient.jms;

/**
 * JMS sending exception
 * 
 */
public class SMClientJMSSendingException extends SMClientJMSException {

	private static final long	serialVersionUID	= 1L;

	public SMClientJMSSendingException(String message) {
		super(message);
	}

	public SMClientJMSSendingException(String message, Throwable cause) {
		super(message, cause);
	}

	public SMClientJMSSendingException(Throwable cause) {
		super(cause);
	}

}
