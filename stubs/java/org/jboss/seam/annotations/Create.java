/* Stand-in for JBoss Seam 2 (not served by any registry): the annotation @Create: called after the component is created and injected. */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Create {

}
