/* Stand-in for JBoss Seam 2 (not served by any registry): the annotation @Install: the precedence of a component over others of the same name. */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Install {
    int BUILT_IN = 0;
    int FRAMEWORK = 10;
    int APPLICATION = 20;

    boolean value() default true;

    int precedence() default APPLICATION;

    String[] dependencies() default {};
}
