/* Stand-in for JBoss Seam 2 (not served by any registry): the messages for the user collected during a
   request, given as text or as a key of the resource bundle, with {0}-style parameters. */
package org.jboss.seam.international;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import org.jboss.seam.Component;
import org.jboss.seam.core.Interpolator;
import org.jboss.seam.core.SeamResourceBundle;

public abstract class StatusMessages implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<StatusMessage> messages = new ArrayList<StatusMessage>();
    private final Map<String, List<StatusMessage>> keyedMessages = new LinkedHashMap<String, List<StatusMessage>>();

    public static StatusMessages instance() {
        return (StatusMessages) Component.getInstance("org.jboss.seam.faces.facesMessages", true);
    }

    public void add(StatusMessage.Severity severity, String messageTemplate, Object... params) {
        // The template is interpolated as soon as it is added, with the state of that moment; Seam
        // queues the message and interpolates it just before rendering.
        messages.add(new StatusMessage(severity, Interpolator.instance().interpolate(messageTemplate, params)));
    }

    public void add(String messageTemplate, Object... params) {
        add(StatusMessage.Severity.INFO, messageTemplate, params);
    }

    public void addFromResourceBundle(String key, Object... params) {
        addFromResourceBundle(StatusMessage.Severity.INFO, key, params);
    }

    public void addFromResourceBundle(StatusMessage.Severity severity, String key, Object... params) {
        add(severity, getBundleMessage(key, key), params);
    }

    public void addToControl(String id, StatusMessage.Severity severity, String messageTemplate, Object... params) {
        keyedMessages.computeIfAbsent(id, k -> new ArrayList<StatusMessage>())
                .add(new StatusMessage(severity, Interpolator.instance().interpolate(messageTemplate, params)));
    }

    public void addToControlFromResourceBundle(String id, String key, Object... params) {
        addToControl(id, StatusMessage.Severity.INFO, getBundleMessage(key, key), params);
    }

    public void addToControlFromResourceBundle(String id, StatusMessage.Severity severity, String key, Object... params) {
        addToControl(id, severity, getBundleMessage(key, key), params);
    }

    public void clear() {
        messages.clear();
        keyedMessages.clear();
    }

    /** The messages not bound to a control. */
    public List<StatusMessage> getCurrentGlobalMessages() {
        return messages;
    }

    /** The messages bound to controls, by control id. */
    public Map<String, List<StatusMessage>> getKeyedMessages() {
        return keyedMessages;
    }

    public static String getBundleMessage(String key, String defaultMessage) {
        try {
            return SeamResourceBundle.getBundle().getString(key);
        } catch (MissingResourceException e) {
            return defaultMessage;
        }
    }
}
