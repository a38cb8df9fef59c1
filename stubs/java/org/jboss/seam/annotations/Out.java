/* Stand-in for JBoss Seam 2 (not served by any registry): the annotation @Out, outjection of a field after each call. */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jboss.seam.ScopeType;

@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Out {
    String value() default "";

    boolean required() default true;

    ScopeType scope() default ScopeType.UNSPECIFIED;
}
