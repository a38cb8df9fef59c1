/* Stand-in for JBoss Seam 2 (not served by any registry): the user name and password given at login. */
package org.jboss.seam.security;

import java.io.Serializable;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;

@Name("org.jboss.seam.security.credentials")
@Scope(ScopeType.SESSION)
@Install(precedence = Install.BUILT_IN)
@BypassInterceptors
public class Credentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private String password;

    public static Credentials instance() {
        return (Credentials) Component.getInstance("org.jboss.seam.security.credentials", true);
    }

    public String getUsername() {
        return username;
    }

    /**
     * Only stores the name; Seam's setter also raises its credentials-updated event when the name
     * changes.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSet() {
        return username != null && password != null;
    }

    public void clear() {
        username = null;
        password = null;
    }
}
