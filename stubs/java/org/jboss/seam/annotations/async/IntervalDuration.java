/* Stand-in for JBoss Seam 2 (not served by any registry): the annotation @IntervalDuration: the parameter gives the interval of repeated runs in ms. */
package org.jboss.seam.annotations.async;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface IntervalDuration {

}
