/*
 * Logs at debug level whether the current Spring transaction is marked rollback-only, and does
 * nothing when no actual transaction is active.
 */
package ch.admin.smclient.util;

import org.slf4j.Logger;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class DebugUtils {
	public static void printTrxStatus(final Logger log, String prefix) {
		// currentTransactionStatus throws when no transaction is in progress, so this check guards
		// the call.
		if (TransactionSynchronizationManager.isActualTransactionActive()) {
			TransactionStatus status = TransactionAspectSupport.currentTransactionStatus();
			log.debug(">>> {}. Current transaction status.isRollbackOnly: {}", prefix, status.isRollbackOnly());
		}
	}
}
