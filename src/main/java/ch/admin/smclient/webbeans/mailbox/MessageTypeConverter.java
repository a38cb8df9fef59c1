/*
 * Converts between the MessageType values in the injected messageTypes select list and their id
 * strings, so a JSF component can show a choice as text and map a submitted id back to the same
 * list entry.
 */
package ch.admin.smclient.webbeans.mailbox;

import java.io.Serializable;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.model.SelectItem;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("messageTypeConverter")
@Scope(ScopeType.CONVERSATION)
public class MessageTypeConverter implements Converter, Serializable {
	@In(create = true)
	List<SelectItem> messageTypes;

	/**
	 * Scans the list and returns the first entry whose id equals value; a null or unknown id gives
	 * null.
	 */
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		for (SelectItem selectItem : messageTypes) {
			if (value != null && value.equals(((MessageType) selectItem.getValue()).getId())) {
				return selectItem.getValue();
			}
		}
		return null;
	}

	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value == null) {
			return null;
		} else {
			return ((MessageType) value).getId();
		}
	}
}
