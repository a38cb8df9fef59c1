/* Stand-in for JBoss Seam 2 (not served by any registry): the built-in transaction component; a lookup of it
   (Transaction.instance()) gives the current transaction over the UserTransaction of the application server,
   found in JNDI. An application component of the same name with a higher precedence replaces it. */
package org.jboss.seam.transaction;

import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Unwrap;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.util.Naming;

@Name("org.jboss.seam.transaction.transaction")
@Scope(ScopeType.EVENT)
@Install(precedence = Install.BUILT_IN)
@BypassInterceptors
public class Transaction {

    public static final String NAME = "org.jboss.seam.transaction.transaction";

    public static UserTransaction instance() {
        return (UserTransaction) Component.getInstance(NAME, true);
    }

    @Unwrap
    public UserTransaction getTransaction() throws NamingException {
        return new UTTransaction(getUserTransaction());
    }

    /**
     * Looks only at java:comp/UserTransaction; Seam's component also tries the plain name
     * UserTransaction when that lookup finds nothing.
     */
    protected javax.transaction.UserTransaction getUserTransaction() throws NamingException {
        return (javax.transaction.UserTransaction) Naming.getInitialContext().lookup("java:comp/UserTransaction");
    }

    /** Rolls back a transaction the ending call left open. */
    public static void cleanUp() {
        EntityManagerUserTransaction.cleanUp();
    }

    private static class UTTransaction implements UserTransaction {

        private final javax.transaction.UserTransaction delegate;

        UTTransaction(javax.transaction.UserTransaction delegate) {
            this.delegate = delegate;
        }

        public void begin() throws NotSupportedException, SystemException {
            delegate.begin();
        }

        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
                SecurityException, IllegalStateException, SystemException {
            delegate.commit();
        }

        public void rollback() throws IllegalStateException, SecurityException, SystemException {
            delegate.rollback();
        }

        public void setRollbackOnly() throws IllegalStateException, SystemException {
            delegate.setRollbackOnly();
        }

        public int getStatus() throws SystemException {
            return delegate.getStatus();
        }

        public void setTransactionTimeout(int seconds) throws SystemException {
            delegate.setTransactionTimeout(seconds);
        }

        public boolean isActive() throws SystemException {
            return getStatus() == Status.STATUS_ACTIVE;
        }

        public boolean isActiveOrMarkedRollback() throws SystemException {
            int status = getStatus();
            return status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK;
        }

        public boolean isRolledBackOrMarkedRollback() throws SystemException {
            int status = getStatus();
            return status == Status.STATUS_ROLLEDBACK || status == Status.STATUS_MARKED_ROLLBACK;
        }

        public boolean isMarkedRollback() throws SystemException {
            return getStatus() == Status.STATUS_MARKED_ROLLBACK;
        }

        public boolean isNoTransaction() throws SystemException {
            return getStatus() == Status.STATUS_NO_TRANSACTION;
        }

        public boolean isRolledBack() throws SystemException {
            return getStatus() == Status.STATUS_ROLLEDBACK;
        }

        public boolean isCommitted() throws SystemException {
            return getStatus() == Status.STATUS_COMMITTED;
        }

        /**
         * Drops the synchronization unless the delegate is the EntityManagerUserTransaction;
         * Seam's UTTransaction keeps it and runs it around the commit or rollback.
         */
        public void registerSynchronization(Synchronization sync) {
            if (delegate instanceof EntityManagerUserTransaction) {
                ((EntityManagerUserTransaction) delegate).registerSynchronization(sync);
            }
        }
    }
}
