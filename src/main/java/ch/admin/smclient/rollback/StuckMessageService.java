/*
 * Finds messages that look stuck in processing. The cutoff is the current time minus the
 * FileRepository timeout offset in minutes. A native SQL query returns messages of active mandants
 * whose jBPM process instance has no end date, whose state is one of four intermediate steps, and
 * whose last change is before the cutoff.
 */
package ch.admin.smclient.rollback;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.FileRepository;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;

@AutoCreate
@Name("stuckMessageService")
public class StuckMessageService {

	@Logger
	private Log log;

	@In
	private EntityManager entityManager;
	@In
	private FileRepository fileRepository;
	
	/*
	 * A message is considered potentially stuck if its last change is older than the configured timeout offset.
	 */
	public Collection<Message> findPotentiallyStuckMessages() {
		Collection<Message> potentiallyStuckMessages = findPotentiallyStuckMessage(lastUpdateUpperBoundary());
		// An empty result is replaced by an empty list from Collections.emptyList(), which cannot
		// be modified.
		if (potentiallyStuckMessages.isEmpty()) {
			log.info("Found 0 potentially stuck messages.");
			return Collections.emptyList();
		}
		log.info("Found {0} potentially stuck messages.", potentiallyStuckMessages.size());
		return potentiallyStuckMessages;
	}
	
	@SuppressWarnings("unchecked")
	public Collection<Message> findPotentiallyStuckMessage(Date lastUpdate) {
		log.info("Querying for potentially stuck messages with last change occured before {0}", lastUpdate);
		// The joins tie each message to its mandant, its process mapping and the jBPM instance.
		// END_ being null means the process is still running.
		String query =  "SELECT m.* FROM Message m, smMandant md, ProcessMapping pm, JBPM_PROCESSINSTANCE jp " +
					"  \tWHERE m.sedexId = md.sedexId AND md.active = 1 " +
					"AND pm.messageId = m.messageId " +
					"AND jp.ID_ = pm.processId " +
					"AND m.currentStateMsg not like '%end%' " +
					"\t\tAND jp.END_ is null " +
					"AND m.currentStateMsg in ('message-handler-validate message', " +
					"'message-handler await validation', 'await pdf generation', 'pdf generated') " +
				    "      AND m.lastChange < ?"
				    ;
		Query nativeQuery = entityManager.createNativeQuery(query, Message.class);
		// Positional parameter 1 binds the cutoff date used in the lastChange comparison.
		return nativeQuery.setParameter(1, lastUpdate).getResultList();
	}
	
	private Date lastUpdateUpperBoundary() {
		// Example: an offset of 30 taken at 12:00 gives a cutoff of 11:30. An offset of 0 gives
		// the current time.
		int lastUpdateOffsetInMinutes = fileRepository.getTimeoutOffset();
		Calendar instance = Calendar.getInstance();
		instance.add(Calendar.MINUTE, -1 * lastUpdateOffsetInMinutes);
		return instance.getTime();
	}
	
}
