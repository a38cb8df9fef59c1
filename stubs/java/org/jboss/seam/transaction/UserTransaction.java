/* Stand-in for JBoss Seam 2 (not served by any registry): Seam's view of the current transaction. */
package org.jboss.seam.transaction;

import javax.transaction.Synchronization;
import javax.transaction.SystemException;

public interface UserTransaction extends javax.transaction.UserTransaction {

    boolean isActive() throws SystemException;

    boolean isActiveOrMarkedRollback() throws SystemException;

    boolean isRolledBackOrMarkedRollback() throws SystemException;

    boolean isMarkedRollback() throws SystemException;

    boolean isNoTransaction() throws SystemException;

    boolean isRolledBack() throws SystemException;

    boolean isCommitted() throws SystemException;

    void registerSynchronization(Synchronization sync);
}
