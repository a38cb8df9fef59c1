/* Stand-in for JBoss Seam 2 (not served by any registry): the identity of the session's user. login() calls
   the authenticate method named in components.xml (security:identity authenticate-method); the roles added
   while it runs stay when it succeeds. logout() ends the session at the end of the request. */
package org.jboss.seam.security;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.core.Events;
import org.jboss.seam.core.Expressions;
import org.jboss.seam.core.Init;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.jboss.seam.web.ServletContexts;

@Name("org.jboss.seam.security.identity")
@Scope(ScopeType.SESSION)
@Install(precedence = Install.BUILT_IN)
@BypassInterceptors
public class Identity implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final LogProvider log = Logging.getLogProvider(Identity.class);

    public static final String EVENT_LOGIN_SUCCESSFUL = "org.jboss.seam.security.loginSuccessful";
    public static final String EVENT_LOGIN_FAILED = "org.jboss.seam.security.loginFailed";
    public static final String EVENT_LOGGED_OUT = "org.jboss.seam.security.loggedOut";
    /** Request attribute: the session is invalidated when the request ends. */
    public static final String INVALIDATE_SESSION = "org.jboss.seam.security.invalidateSession";

    private boolean loggedIn;
    private final Set<String> roles = new HashSet<String>();

    public static Identity instance() {
        return (Identity) Component.getInstance("org.jboss.seam.security.identity", true);
    }

    public String login() {
        // An existing login gives "loggedIn" here with no event; Seam raises its already-logged-in
        // event in this case.
        if (loggedIn) {
            return "loggedIn";
        }
        roles.clear();
        boolean success;
        try {
            String method = Init.instance().getSetting("authenticate-method");
            Object result = method == null ? null : Expressions.instance().createMethodExpression(method).invoke();
            success = Boolean.TRUE.equals(result);
        } catch (RuntimeException e) {
            log.error("authentication failed", e);
            success = false;
        }
        if (success) {
            loggedIn = true;
            Events.instance().raiseEvent(EVENT_LOGIN_SUCCESSFUL);
            return "loggedIn";
        }
        roles.clear();
        FacesMessages.instance().addFromResourceBundle(StatusMessage.Severity.ERROR, "org.jboss.seam.loginFailed");
        Events.instance().raiseEvent(EVENT_LOGIN_FAILED);
        return null;
    }

    public void logout() {
        loggedIn = false;
        roles.clear();
        Credentials.instance().clear();
        HttpServletRequest request = ServletContexts.instance().getRequest();
        if (request != null) {
            request.setAttribute(INVALIDATE_SESSION, Boolean.TRUE);
        }
        Events.instance().raiseEvent(EVENT_LOGGED_OUT);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean hasRole(String role) {
        return roles.contains(role);
    }

    public boolean addRole(String role) {
        return roles.add(role);
    }

    public void removeRole(String role) {
        roles.remove(role);
    }

    public Set<String> getRoles() {
        return roles;
    }

    public Credentials getCredentials() {
        return Credentials.instance();
    }
}
