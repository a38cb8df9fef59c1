/* Stand-in for JBoss Seam 2 (not served by any registry): the annotation @Unwrap, the method's value is what
   a lookup of the component returns (used by the built-in entityManager and jbpmContext components). */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Unwrap {
}
