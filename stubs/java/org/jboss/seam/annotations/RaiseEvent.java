/* Stand-in for JBoss Seam 2 (not served by any registry): the annotation @RaiseEvent: the named events are raised after the call returns. */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RaiseEvent {
    String[] value() default {};
}
