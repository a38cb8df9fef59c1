/* Stand-in for JBoss Seam 2 (not served by any registry): work that runs in a transaction, joining the
   current one or beginning and ending its own. */
package org.jboss.seam.util;

import org.jboss.seam.transaction.Transaction;
import org.jboss.seam.transaction.UserTransaction;

public abstract class Work<T> {

    protected abstract T work() throws Exception;

    public final T workInTransaction() throws Exception {
        UserTransaction transaction = Transaction.instance();
        boolean begun = !transaction.isActiveOrMarkedRollback();
        if (begun) {
            transaction.begin();
        }
        try {
            T result = work();
            if (begun) {
                if (transaction.isMarkedRollback()) {
                    transaction.rollback();
                } else {
                    transaction.commit();
                }
            }
            return result;
        } catch (Exception e) {
            if (begun && transaction.isActiveOrMarkedRollback()) {
                transaction.rollback();
            }
            throw e;
        }
    }
}
