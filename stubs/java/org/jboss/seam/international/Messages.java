/* Stand-in for JBoss Seam 2 (not served by any registry): #{messages['key']}, the texts of the resource
   bundle as a map; a key without text stands for itself. */
package org.jboss.seam.international;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Unwrap;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.core.SeamResourceBundle;

@Name("org.jboss.seam.international.messages")
@Scope(ScopeType.STATELESS)
@Install(precedence = Install.BUILT_IN)
@BypassInterceptors
public class Messages {

    @Unwrap
    public java.util.Map<String, String> getMessages() {
        final ResourceBundle bundle = SeamResourceBundle.getBundle();
        return new AbstractMap<String, String>() {
            @Override
            public String get(Object key) {
                try {
                    return bundle.getString((String) key);
                } catch (MissingResourceException e) {
                    return (String) key;
                }
            }

            @Override
            public boolean containsKey(Object key) {
                return true;
            }

            @Override
            public Set<Entry<String, String>> entrySet() {
                // Iteration, size and isEmpty see no entries in this stub, while Seam's messages
                // map lists the keys of the bundle.
                return Collections.emptySet();
            }
        };
    }
}
