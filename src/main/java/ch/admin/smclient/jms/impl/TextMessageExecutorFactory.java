/*
 * Turns each received JMS text message into a Runnable by looking up the named Seam component and
 * handing it the message.
 */
package ch.admin.smclient.jms.impl;

import javax.jms.TextMessage;

import org.jboss.seam.Component;

/**
 * Creates message executors by looking up the configured processor component.
 */
public class TextMessageExecutorFactory {

    private final String processorComponentName;

    public TextMessageExecutorFactory(final String processorComponentName) {
        this.processorComponentName = processorComponentName;
    }

    public Runnable createMessageExecutor(final TextMessage messageReceived) {
        // The looked-up component must implement TextMessageProcessor, otherwise this cast throws
        // ClassCastException.
        TextMessageProcessor processor = (TextMessageProcessor) Component.getInstance(processorComponentName);
        processor.setMessageReceived(messageReceived);
        return processor;
    }
}
