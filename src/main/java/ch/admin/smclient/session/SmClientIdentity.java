package ch.admin.smclient.session;

import ch.admin.smclient.model.User;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.security.Identity;

/**
 * The identity of the session: besides the roles it holds the mandant chosen at login (its sedexId)
 * and the logged-in user. Replaces Seam's built-in identity under its name.
 */
@Name("org.jboss.seam.security.identity")
@Scope(ScopeType.SESSION)
@Install(precedence = Install.APPLICATION)
@BypassInterceptors
public class SmClientIdentity extends Identity {

	private static final long serialVersionUID = 1L;

	private String sedexId;

	private User user;

	public static SmClientIdentity instance() {
		return (SmClientIdentity) Component.getInstance(SmClientIdentity.class, ScopeType.SESSION);
	}

	public String getSedexId() {
		return sedexId;
	}

	public void setSedexId(String sedexId) {
		this.sedexId = sedexId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
