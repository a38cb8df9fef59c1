/* Stand-in for JBoss Seam 2 (not served by any registry): the locale of the current user (from the locale
   selector of the session), else the JVM default. */
package org.jboss.seam.core;

import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.international.LocaleSelector;

public class Locale {

    public static java.util.Locale instance() {
        if (Contexts.isSessionContextActive()) {
            return LocaleSelector.instance().getLocale();
        }
        return java.util.Locale.getDefault();
    }
}
