/*
 * Contract for a runnable handler that is given one JMS text message before it runs.
 */
package ch.admin.smclient.jms.impl;

import ch.admin.smclient.service.jms.JMSTimer;

import javax.jms.TextMessage;

public interface TextMessageProcessor extends Runnable {
	
	public void setMessageReceived(TextMessage messageReceived);

	/**
	 * Execute and handle session lifecycle.
	 */
	public void execute(JMSTimer timer);
}
