/* Stand-in for JBoss Seam 2 (not served by any registry): the annotation @RequestParameter: injects a request parameter before each call. */
package org.jboss.seam.annotations.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestParameter {
    String value() default "";
}
