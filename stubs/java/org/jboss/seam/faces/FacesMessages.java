/* Stand-in for JBoss Seam 2 (not served by any registry): the status messages of a conversation; before the
   response is rendered they become JSF messages (control-bound ones on the component of that id). The messages of
   a request that ends without rendering a page (a redirect) are shown by the next page of the session. */
package org.jboss.seam.faces;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.core.Interpolator;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.international.StatusMessages;

@Name("org.jboss.seam.faces.facesMessages")
@AutoCreate
@Scope(ScopeType.CONVERSATION)
@Install(precedence = Install.BUILT_IN)
@BypassInterceptors
public class FacesMessages extends StatusMessages {

    private static final long serialVersionUID = 1L;
    private static final String KEPT = "org.jboss.seam.faces.keptMessages";

    public static FacesMessages instance() {
        return (FacesMessages) Component.getInstance("org.jboss.seam.faces.facesMessages", true);
    }

    public static FacesMessage createFacesMessage(FacesMessage.Severity severity, String key, String defaultMessageTemplate,
            Object... params) {
        String text = Interpolator.instance().interpolate(getBundleMessage(key, defaultMessageTemplate), params);
        return new FacesMessage(severity, text, text);
    }

    /** Hands the collected messages to the JSF context and forgets them. */
    public void beforeRenderResponse(FacesContext facesContext) {
        if (Contexts.isSessionContextActive()) {
            FacesMessages kept = (FacesMessages) Contexts.getSessionContext().get(KEPT);
            if (kept != null) {
                Contexts.getSessionContext().remove(KEPT);
                if (kept != this) {
                    kept.beforeRenderResponse(facesContext);
                }
            }
        }
        for (StatusMessage message : getCurrentGlobalMessages()) {
            facesContext.addMessage(null, toFacesMessage(message));
        }
        for (Map.Entry<String, List<StatusMessage>> entry : getKeyedMessages().entrySet()) {
            UIComponent control = facesContext.getViewRoot() == null ? null : find(facesContext.getViewRoot(), entry.getKey());
            String clientId = control == null ? null : control.getClientId(facesContext);
            for (StatusMessage message : entry.getValue()) {
                facesContext.addMessage(clientId, toFacesMessage(message));
            }
        }
        clear();
    }

    /** The response is complete without a rendered page: the messages wait in the session for the next one. */
    public void afterResponseComplete() {
        if ((!getCurrentGlobalMessages().isEmpty() || !getKeyedMessages().isEmpty()) && Contexts.isSessionContextActive()) {
            Contexts.getSessionContext().set(KEPT, this);
        }
    }

    private static FacesMessage toFacesMessage(StatusMessage message) {
        FacesMessage.Severity severity;
        switch (message.getSeverity()) {
            case WARN:
                severity = FacesMessage.SEVERITY_WARN;
                break;
            case ERROR:
                severity = FacesMessage.SEVERITY_ERROR;
                break;
            case FATAL:
                severity = FacesMessage.SEVERITY_FATAL;
                break;
            default:
                severity = FacesMessage.SEVERITY_INFO;
        }
        return new FacesMessage(severity, message.getSummary(), message.getSummary());
    }

    private static UIComponent find(UIComponent component, String id) {
        if (id.equals(component.getId())) {
            return component;
        }
        for (Iterator<UIComponent> it = component.getFacetsAndChildren(); it.hasNext();) {
            UIComponent found = find(it.next(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
