/* Stand-in for JBoss Seam 2 (not served by any registry): the annotation @Factory, the method makes the named context variable. */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jboss.seam.ScopeType;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Factory {
    String value() default "";

    ScopeType scope() default ScopeType.UNSPECIFIED;

    boolean autoCreate() default false;
}
