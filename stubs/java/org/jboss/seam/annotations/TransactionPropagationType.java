/* Stand-in for JBoss Seam 2 (not served by any registry): the propagation of @Transactional. */
package org.jboss.seam.annotations;

public enum TransactionPropagationType {
    REQUIRED, MANDATORY, SUPPORTS, NEVER
}
