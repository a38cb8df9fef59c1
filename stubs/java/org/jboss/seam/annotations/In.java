/* Stand-in for JBoss Seam 2 (not served by any registry): the annotation @In, injection of a context variable before each call. */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jboss.seam.ScopeType;

@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface In {
    String value() default "";

    boolean create() default false;

    boolean required() default true;

    ScopeType scope() default ScopeType.UNSPECIFIED;
}
