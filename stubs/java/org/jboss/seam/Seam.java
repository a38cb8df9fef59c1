/* Stand-in for JBoss Seam 2 (not served by any registry): component name and scope of a class. */
package org.jboss.seam;

import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

public class Seam {

    public static String getComponentName(Class<?> clazz) {
        Name name = clazz.getAnnotation(Name.class);
        if (name == null && clazz.getSuperclass() != null && javassist.util.proxy.ProxyObject.class.isAssignableFrom(clazz)) {
            return getComponentName(clazz.getSuperclass());
        }
        return name == null ? null : name.value();
    }

    public static ScopeType getComponentScope(Class<?> clazz) {
        Scope scope = clazz.getAnnotation(Scope.class);
        return scope == null ? ScopeType.EVENT : scope.value();
    }
}
