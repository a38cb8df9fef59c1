/*
 * Provides static component lookup whose class-based form always returns null. The configuration
 * getter passes through the two-argument form, so it returns whatever that lookup yields. It
 * builds a configuration itself only when IllegalStateException is thrown.
 */
package ch.admin.smclient.util;

import ch.admin.smclient.service.MessageProcessConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility extension to Components.
 * 
 */
@Deprecated
public class ServicesUtil {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ServicesUtil.class);
	
	/**
	 * Get component from current context.
	 * 
	 * @param <T> type of component
	 * @param actual component
	 * @param clazz component class to search if current is <code>null</code>
	 * @return {@code actual} if not <code>null</code>, otherwise the result of {@link #getComponent(Class)}.
	 */
	public static <T> T getComponent(final T actual, Class<T> clazz) {
		if (actual == null) {
			// Only a null actual leads to the class-based lookup, and in the shown code that
			// lookup returns null.
			return getComponent(clazz);
		}
		T result = actual;
		return result;
	}

	/**
	 * Component lookup; no component is resolved.
	 * 
	 * @param <T> type of component
	 * @param clazz Component class to search.
	 * @return always <code>null</code>.
	 */
	public static <T> T getComponent(Class<T> clazz) {
		return null;
	}
	
	/**
	 * get message process configuration.
	 * 
	 * @return message process configuration.
	 */
	public static MessageProcessConfiguration getMessageProcessConfiguration() {
		MessageProcessConfiguration config = null;
		try {
			// config is still null here, so this call always takes the class-based lookup.
			config = getComponent(config, MessageProcessConfiguration.class);
		} catch (IllegalStateException ex) {
			LOGGER.warn("Get the message process configuration failed.", ex);
			// On IllegalStateException, a configuration built with two null arguments is returned
			// instead.
			config = new MessageProcessConfiguration(null, null);
		}
		return config;
	}
}
