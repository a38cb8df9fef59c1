/* Stand-in for JBoss Seam 2 (not served by any registry): loads resources and the resource bundles named in
   components.xml (core:resource-loader bundle-names, by default "messages") for the current locale. */
package org.jboss.seam.core;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;

@Name("org.jboss.seam.core.resourceLoader")
@Scope(ScopeType.STATELESS)
@Install(precedence = Install.BUILT_IN)
@BypassInterceptors
public class ResourceLoader {

    public static ResourceLoader instance() {
        return (ResourceLoader) Component.getInstance("org.jboss.seam.core.resourceLoader", true);
    }

    public String[] getBundleNames() {
        return Init.instance().getSetting("bundle-names", "messages").trim().split("[\\s,]+");
    }

    public java.io.InputStream getResourceAsStream(String resource) {
        String name = resource.startsWith("/") ? resource.substring(1) : resource;
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
    }

    public ResourceBundle loadBundle(String bundleName) {
        try {
            return ResourceBundle.getBundle(bundleName, Locale.instance(), Thread.currentThread().getContextClassLoader());
        } catch (MissingResourceException e) {
            return null;
        }
    }

    List<ResourceBundle> loadBundles() {
        List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
        for (String name : getBundleNames()) {
            ResourceBundle bundle = loadBundle(name);
            if (bundle != null) {
                bundles.add(bundle);
            }
        }
        return bundles;
    }
}
