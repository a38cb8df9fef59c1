/* Stand-in for JBoss Seam 2 (not served by any registry): the locale chosen for the session. */
package org.jboss.seam.international;

import java.io.Serializable;

import javax.faces.context.FacesContext;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;

@Name("org.jboss.seam.international.localeSelector")
@Scope(ScopeType.SESSION)
@Install(precedence = Install.BUILT_IN)
@BypassInterceptors
public class LocaleSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private String language;
    private String country;

    public static LocaleSelector instance() {
        return (LocaleSelector) Component.getInstance("org.jboss.seam.international.localeSelector", true);
    }

    public java.util.Locale getLocale() {
        if (language == null || language.isEmpty()) {
            return java.util.Locale.getDefault();
        }
        return country == null ? new java.util.Locale(language) : new java.util.Locale(language, country);
    }

    public void setLocale(java.util.Locale locale) {
        language = locale.getLanguage();
        country = locale.getCountry().isEmpty() ? null : locale.getCountry();
    }

    public String getLanguage() {
        return getLocale().getLanguage();
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLocaleString() {
        return getLocale().toString();
    }

    public void selectLanguage(String language) {
        setLanguage(language);
        select();
    }

    /**
     * Only the view root's locale changes here, whereas Seam's select also raises
     * org.jboss.seam.localeSelected and can keep the choice in a cookie.
     */
    public void select() {
        FacesContext faces = FacesContext.getCurrentInstance();
        if (faces != null && faces.getViewRoot() != null) {
            faces.getViewRoot().setLocale(getLocale());
        }
    }
}
