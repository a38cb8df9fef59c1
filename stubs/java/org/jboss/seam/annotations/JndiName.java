/* Stand-in for JBoss Seam 2 (not served by any registry): the annotation @JndiName: the JNDI name of a session bean component. */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JndiName {
    String value();
}
