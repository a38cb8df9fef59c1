/*
 * Chooses the MessageProducer for a process name. The constructor registers the MessageHandler,
 * which also serves as the fallback, together with three specialised producers in a concurrent
 * set. getInstance returns a registered producer whose canHandle accepts the name.
 */
package ch.admin.smclient.service;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class MessageProducerFactory implements IMessageProducerFactory {
	private static final Logger log = LoggerFactory.getLogger(MessageProducerFactory.class);

	/**
	 * Iterating this set does not follow registration order, so when several producers accept a
	 * name, which one is returned is not fixed.
	 */
	private final Set<MessageProducer> registeredProducers = Collections.newSetFromMap(new ConcurrentHashMap<>());

	private final MessageProducer defaultImpl;

	public MessageProducerFactory(final MessageHandler messageHandler, Ech58v4MessageProducer ech58v4MessageProducer,
			ElmMessageProducer elmMessageProducer, MonitorMessageProducer monitorMessageProducer) {
		log.info("Create the MessageProducerFactory instance.");

		Assert.notNull(messageHandler, "No default messageHandler available!");
		defaultImpl = messageHandler;

		// message handler is the fallback option for all message flows
		register(defaultImpl);
		register(ech58v4MessageProducer);
		register(elmMessageProducer);
		register(monitorMessageProducer);
	}

	@Override
	public MessageProducer getInstance(String processName) {
		for (MessageProducer impl : registeredProducers) {
			if (impl.canHandle(processName)) {
				return impl;
			}
		}
		return defaultImpl;
	}

	private boolean register(MessageProducer messageProducer) {
		return registeredProducers.add(messageProducer);
	}
}
