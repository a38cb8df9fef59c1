/* Stand-in for JBoss Seam 2 (not served by any registry): the locales of the application, from
   components.xml (international:locale-config default-locale and supported-locales). */
package org.jboss.seam.international;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.core.Init;

/**
 * Unlike Seam's LocaleConfig, which passes its locales to the JSF Application at startup, this
 * stub only reads the settings whenever a getter is called.
 */
@Name("org.jboss.seam.international.localeConfig")
@Scope(ScopeType.APPLICATION)
@Install(precedence = Install.BUILT_IN)
@BypassInterceptors
public class LocaleConfig {

    public static LocaleConfig instance() {
        return (LocaleConfig) Component.getInstance("org.jboss.seam.international.localeConfig", true);
    }

    public List<String> getSupportedLocales() {
        String locales = Init.instance().getSetting("supported-locales");
        if (locales == null || locales.trim().isEmpty()) {
            return new ArrayList<String>(Arrays.asList(getDefaultLocale()));
        }
        return new ArrayList<String>(Arrays.asList(locales.trim().split("[\\s,]+")));
    }

    public String getDefaultLocale() {
        return Init.instance().getSetting("default-locale", java.util.Locale.getDefault().getLanguage());
    }
}
