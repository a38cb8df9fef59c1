/*
 * Logs at debug level whether the current (Seam) transaction is marked rollback-only, and does
 * nothing when no transaction is active.
 */
package ch.admin.smclient.util;

import javax.transaction.SystemException;

import org.jboss.seam.transaction.Transaction;
import org.jboss.seam.transaction.UserTransaction;
import org.slf4j.Logger;

public class DebugUtils {
	public static void printTrxStatus(final Logger log, String prefix) {
		try {
			UserTransaction status = Transaction.instance();
			if (status.isActiveOrMarkedRollback()) {
				log.debug(">>> {}. Current transaction status.isRollbackOnly: {}", prefix, status.isMarkedRollback());
			}
		} catch (SystemException | IllegalStateException e) {
			log.debug(">>> {}. No transaction status: {}", prefix, e.getMessage());
		}
	}
}
