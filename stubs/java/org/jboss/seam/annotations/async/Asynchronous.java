/* Stand-in for JBoss Seam 2 (not served by any registry): the annotation @Asynchronous: the call is scheduled and runs later. */
package org.jboss.seam.annotations.async;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Asynchronous {

}
