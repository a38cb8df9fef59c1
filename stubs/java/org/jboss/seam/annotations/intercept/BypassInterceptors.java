/* Stand-in for JBoss Seam 2 (not served by any registry): the annotation @BypassInterceptors: the component gets no interception. */
package org.jboss.seam.annotations.intercept;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface BypassInterceptors {

}
