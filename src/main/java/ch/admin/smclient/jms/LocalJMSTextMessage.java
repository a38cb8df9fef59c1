/*
 * Keeps a single String body: setText stores it, and getText, getBody and isBodyAssignableTo read
 * it or its type, while acknowledge only writes a debug log line and changes no state. Every
 * header, property, clearBody and delivery-time method throws IllegalAccessError, whatever its
 * argument. No other state is held, so two instances with the same text behave the same way.
 */
package ch.admin.smclient.jms;

import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

/**
 * In-memory TextMessage that only carries a text body and supports
 * acknowledge; all other JMS features are not implemented.
 * 
 */
public class LocalJMSTextMessage implements TextMessage
{
	/**
	 * Used only by acknowledge, at debug level.
	 */
	private final Log log = Logging.getLog(LocalJMSTextMessage.class);

	/**
	 * Null until setText is called; getText and getBody then return null rather than throwing.
	 */
	private String text;

	@Override
	public String getJMSMessageID() throws JMSException
	{
		// IllegalAccessError is a java.lang.Error, not the declared JMSException, so a caller that
		// catches only JMSException does not stop it; the same holds for every method here that
		// throws it.
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setJMSMessageID(final String id) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public long getJMSTimestamp() throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setJMSTimestamp(final long timestamp) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public byte[] getJMSCorrelationIDAsBytes() throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setJMSCorrelationIDAsBytes(final byte[] correlationID) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setJMSCorrelationID(final String correlationID) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public String getJMSCorrelationID() throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public Destination getJMSReplyTo() throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setJMSReplyTo(final Destination replyTo) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public Destination getJMSDestination() throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setJMSDestination(final Destination destination) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public int getJMSDeliveryMode() throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setJMSDeliveryMode(final int deliveryMode) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public boolean getJMSRedelivered() throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setJMSRedelivered(final boolean redelivered) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public String getJMSType() throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setJMSType(final String type) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public long getJMSExpiration() throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setJMSExpiration(final long expiration) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public int getJMSPriority() throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setJMSPriority(final int priority) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void clearProperties() throws JMSException
	{
		// Throws even though no properties exist, so generic code that clears properties before
		// reuse cannot use this message.
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public boolean propertyExists(final String name) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public boolean getBooleanProperty(final String name) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public byte getByteProperty(final String name) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public short getShortProperty(final String name) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public int getIntProperty(final String name) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public long getLongProperty(final String name) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public float getFloatProperty(final String name) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public double getDoubleProperty(final String name) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public String getStringProperty(final String name) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public Object getObjectProperty(final String name) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public Enumeration getPropertyNames() throws JMSException
	{
		// No enumeration is returned, not even an empty one, so code that lists property names
		// fails on this message.
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setBooleanProperty(final String name, final boolean value) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setByteProperty(final String name, final byte value) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setShortProperty(final String name, final short value) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setIntProperty(final String name, final int value) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setLongProperty(final String name, final long value) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setFloatProperty(final String name, final float value) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setDoubleProperty(final String name, final double value) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setStringProperty(final String name, final String value) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setObjectProperty(final String name, final Object value) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void acknowledge() throws JMSException
	{
		// Acknowledging records nothing, so calling it twice or never has the same effect on this
		// object.
		log.debug("LocalMessage acknowledged");
	}

	@Override
	public void clearBody() throws JMSException
	{
		// Since the body cannot be cleared, setText is the only way to replace it, and it accepts
		// null.
		throw new IllegalAccessError("Not implemented");

	}

	@Override
	public void setText(final String text) throws JMSException
	{
		// The given reference is stored directly and replaces any earlier text.
		this.text = text;
	}

	@Override
	public String getText() throws JMSException
	{
		return text;
	}

	@Override
	public long getJMSDeliveryTime() throws JMSException
	{
		// Like the other header accessors, the delivery time cannot be read or set.
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public void setJMSDeliveryTime(final long deliveryTime) throws JMSException
	{
		throw new IllegalAccessError("Not implemented");
	}

	/**
	 * The body is the text.
	 */
	@Override
	public <T> T getBody(final Class<T> c) throws JMSException
	{
		// Class.cast returns null when text is null, for any requested type; with text "abc",
		// getBody(Object.class) or getBody(String.class) returns "abc", while
		// getBody(Integer.class) throws ClassCastException.
		return c.cast(text);
	}

	@Override
	public boolean isBodyAssignableTo(@SuppressWarnings("rawtypes") final Class c) throws JMSException
	{
		// Checks the declared body type, not the current value, so it answers true for String,
		// CharSequence or Object even when text is null.
		return c.isAssignableFrom(String.class);
	}

}
