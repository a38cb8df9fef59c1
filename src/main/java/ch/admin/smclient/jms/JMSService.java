package ch.admin.smclient.jms;

public interface JMSService {

	/**
	 * Sends a message to the standard processing queue
	 * @param message
	 * @throws SMClientJMSException
	 */
	void sendStandardMessage(Message message) throws SMClientJMSException;
	/**
	 * Sends a message to the priority processing queue
	 * @param message
	 * @throws SMClientJMSException
	 */
	void sendPriorityMessage(Message message) throws SMClientJMSException;
	/**
	 * Sends a message to the result processing queue
	 * @param message
	 * @throws SMClientJMSException
	 */
	void sendResultMessage(Message message) throws SMClientJMSException;

	/**
	 * True only after the background connector has connected and started all three queue
	 * listeners; false from construction until then, or forever if that thread is interrupted.
	 */
	boolean isConnected();

	/**
	 * Drops the broken connection and its listeners and connects again in the background
	 */
	void reconnect();

}
