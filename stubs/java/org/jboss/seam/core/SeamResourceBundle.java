/* Stand-in for JBoss Seam 2 (not served by any registry): the resource bundle of the current locale that
   joins the bundles named in the resource loader (by default "messages"). */
package org.jboss.seam.core;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

public class SeamResourceBundle extends ResourceBundle {

    private final java.util.Locale locale;
    private List<ResourceBundle> bundles;

    SeamResourceBundle(java.util.Locale locale) {
        this.locale = locale;
    }

    public static ResourceBundle getBundle() {
        return new SeamResourceBundle(Locale.instance());
    }

    private List<ResourceBundle> getBundles() {
        if (bundles == null) {
            bundles = ResourceLoader.instance().loadBundles();
        }
        return bundles;
    }

    @Override
    protected Object handleGetObject(String key) {
        // asked by getObject, not containsKey: a bundle may answer keys it does not list (the dynamic-bundle's
        // "name-f-version|field" forms)
        for (ResourceBundle bundle : getBundles()) {
            try {
                return bundle.getObject(key);
            } catch (MissingResourceException e) {
                // the next bundle
            }
        }
        return null;
    }

    @Override
    public Enumeration<String> getKeys() {
        Set<String> keys = new LinkedHashSet<String>();
        for (ResourceBundle bundle : getBundles()) {
            keys.addAll(Collections.list(bundle.getKeys()));
        }
        return Collections.enumeration(keys);
    }

    @Override
    public java.util.Locale getLocale() {
        return locale;
    }
}
