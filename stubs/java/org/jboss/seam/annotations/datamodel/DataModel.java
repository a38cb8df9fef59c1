/* Stand-in for JBoss Seam 2 (not served by any registry): the annotation @DataModel: the list field is outjected as a JSF DataModel. */
package org.jboss.seam.annotations.datamodel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DataModel {
    String value() default "";

    org.jboss.seam.ScopeType scope() default org.jboss.seam.ScopeType.UNSPECIFIED;
}
