package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.validate.message.MessageDefinition;

import java.io.Serializable;
import java.util.MissingResourceException;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.core.SeamResourceBundle;

/**
 * A message type to compose: its type and subtype, the name of its message definition (a bundle key) and the
 * view of its form in the folder compose (the custom view of the definition, else the generic form).
 */
public class MessageType implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the form built from the type's schema, for types without a custom view */
	public static final String DEFAULT_VIEW = "message.xhtml";

	private final String ns;
	private final String type;
	private final String subType;
	private final String name;
	private final String viewName;

	public MessageType(String ns, String type, String subType) {
		this.ns = ns;
		this.type = type;
		this.subType = subType;
		this.name = type + "-" + subType;
		this.viewName = DEFAULT_VIEW;
	}

	public MessageType(MessageDefinition definition) {
		this.ns = "";
		this.type = definition.getType();
		this.subType = definition.getSubtype();
		this.name = definition.getName();
		this.viewName = StringUtils.isNotBlank(definition.getCustomViewName()) ? definition.getCustomViewName() : DEFAULT_VIEW;
	}

	public String getType() {
		return type;
	}

	public String getSubType() {
		return subType;
	}

	public String getViewName() {
		return viewName;
	}

	/** identifies the type among the choices (MessageTypeConverter) */
	public String getId() {
		return StringUtils.isEmpty(ns) ? type + "-" + subType : ns + "-" + type + "-" + subType;
	}

	/** the label of the type: the text of its name in the message bundle, else the name */
	public String getBundleName() {
		return getBundleName(name);
	}

	public String getBundleName(String key) {
		try {
			return SeamResourceBundle.getBundle().getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MessageType && getId().equals(((MessageType) obj).getId());
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public String toString() {
		return getId();
	}
}
