/* Stand-in for JBoss Seam 2 (not served by any registry): the annotation @Transactional, the call runs in a transaction. */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Transactional {
    TransactionPropagationType value() default TransactionPropagationType.REQUIRED;
}
