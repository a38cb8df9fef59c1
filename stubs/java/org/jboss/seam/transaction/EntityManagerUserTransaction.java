/* Stand-in for the application server's JTA transaction manager (bound at java:comp/UserTransaction): a
   UserTransaction of the current thread over the resource-local transaction of the Seam-managed
   EntityManager ("entityManager"), with synchronizations that run before and after its completion (the jBPM
   context is closed before the commit, so process and message rows commit together). */
package org.jboss.seam.transaction;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;

import org.jboss.seam.Component;

public class EntityManagerUserTransaction implements javax.transaction.UserTransaction {

    private static final ThreadLocal<State> state = new ThreadLocal<State>();

    private static class State {
        EntityManager entityManager;
        boolean rollbackOnly;
        final List<Synchronization> synchronizations = new ArrayList<Synchronization>();
    }

    public void begin() throws NotSupportedException, SystemException {
        if (state.get() != null) {
            throw new NotSupportedException("nested transactions are not supported");
        }
        EntityManager entityManager = (EntityManager) Component.getInstance("entityManager", true);
        State current = new State();
        current.entityManager = entityManager;
        entityManager.getTransaction().begin();
        state.set(current);
    }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
            SecurityException, IllegalStateException, SystemException {
        State current = state.get();
        if (current == null) {
            throw new IllegalStateException("no transaction");
        }
        try {
            for (Synchronization sync : new ArrayList<Synchronization>(current.synchronizations)) {
                sync.beforeCompletion();
            }
            if (current.rollbackOnly || current.entityManager.getTransaction().getRollbackOnly()) {
                throw new RollbackException("transaction marked for rollback");
            }
            current.entityManager.getTransaction().commit();
        } catch (RuntimeException | RollbackException e) {
            end(current, Status.STATUS_ROLLEDBACK);
            if (e instanceof RollbackException) {
                throw (RollbackException) e;
            }
            RollbackException rollback = new RollbackException(e.getMessage());
            rollback.initCause(e);
            throw rollback;
        }
        end(current, Status.STATUS_COMMITTED);
    }

    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        State current = state.get();
        if (current == null) {
            throw new IllegalStateException("no transaction");
        }
        end(current, Status.STATUS_ROLLEDBACK);
    }

    private static void end(State current, int status) {
        state.remove();
        try {
            if (status != Status.STATUS_COMMITTED && current.entityManager.isOpen()) {
                if (current.entityManager.getTransaction().isActive()) {
                    current.entityManager.getTransaction().rollback();
                }
                current.entityManager.clear();
            }
        } finally {
            for (Synchronization sync : current.synchronizations) {
                sync.afterCompletion(status);
            }
        }
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        State current = state.get();
        if (current == null) {
            throw new IllegalStateException("no transaction");
        }
        current.rollbackOnly = true;
    }

    public int getStatus() throws SystemException {
        State current = state.get();
        if (current == null) {
            return Status.STATUS_NO_TRANSACTION;
        }
        return current.rollbackOnly ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
    }

    /**
     * Ignores the timeout; under JTA it sets how many seconds transactions begun later on this
     * thread may run before they are rolled back.
     */
    public void setTransactionTimeout(int seconds) throws SystemException {
    }

    public void registerSynchronization(Synchronization sync) {
        State current = state.get();
        if (current == null) {
            throw new IllegalStateException("no transaction");
        }
        current.synchronizations.add(sync);
    }

    /** True when a transaction is active on the current thread. */
    public static boolean isActiveOnThread() {
        return state.get() != null;
    }

    static void cleanUp() {
        State current = state.get();
        if (current != null) {
            end(current, Status.STATUS_ROLLEDBACK);
        }
    }
}
