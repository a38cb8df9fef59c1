/*
 * Serves the monitoring domain by claiming its send and receive process names and forwarding the
 * real work to other producers taken from the factory. Both parse methods first try the producer
 * registered for the STANDARD receive process. If that throws anything, they repeat the same call
 * on the ECH0058V4 producer. Receipt detection does not retry. It picks one of the two delegates
 * up front from the message type and action.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class MonitorMessageProducer implements MessageProducer{

	private static final DomainParameters MYDOMAIN = DomainParameters.MONITORING;

	@Override
	public Map<String, Message> parseMessageToSend(final File messageFile) throws IOException {
		try{
			final MessageProducer delegate = MessageParserFactory.getInstance(DomainParameters.STANDARD.getReceiveProcessName());
			return delegate.parseMessageToSend(messageFile);
		}catch(final Exception e){
			final MessageProducer delegate = MessageParserFactory.getInstance(DomainParameters.ECH0058V4.getReceiveProcessName());
			return delegate.parseMessageToSend(messageFile);
		}
	}

	@Override
	public Message parseReceivedMessage(final File messageFile) throws IOException {
		try{
			final MessageProducer delegate = MessageParserFactory.getInstance(DomainParameters.STANDARD.getReceiveProcessName());
			return delegate.parseReceivedMessage(messageFile);
		}catch(final Exception e){
			final MessageProducer delegate = MessageParserFactory.getInstance(DomainParameters.ECH0058V4.getReceiveProcessName());
			return delegate.parseReceivedMessage(messageFile);

		}
	}

	@Override
	public boolean canHandle(final String processName) {
		boolean result = false;
		// Only the MONITORING domain's own two process names are claimed. Any other name returns
		// false, so the factory would not pick this producer for it.
		if (MYDOMAIN.getSendProcessName().equals(processName)) {
			result = true;
		}
		if (MYDOMAIN.getReceiveProcessName().equals(processName)) {
			result = true;
		}
		return result;
	}

	@Override
	public boolean isProtocolReceipt(final Message message) {
		MessageProducer delegate;
		// A message of type "2991", or one with no action, goes to ECH0058V4; every other message
		// goes to STANDARD. For example, type "2991" with action "x" goes to ECH0058V4, and a null
		// type with a non-null action goes to STANDARD.
		if (!"2991".equals(message.getMessageType())
				&& message.getAction() != null) {
			delegate = MessageParserFactory.getInstance(DomainParameters.STANDARD.getReceiveProcessName());
		} else {
			delegate = MessageParserFactory.getInstance(DomainParameters.ECH0058V4.getReceiveProcessName());
		}
		return delegate.isProtocolReceipt(message);
	}

}
