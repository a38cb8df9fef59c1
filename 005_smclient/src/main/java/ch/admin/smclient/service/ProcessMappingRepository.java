/*
 * Reads and writes ProcessMapping entities through a container-managed EntityManager, using named
 * queries looked up by name. No method here starts a transaction, so persist, remove and the flush
 * in removeProcess depend on one already being active at the caller. Lookups return the query's
 * result list, which JPA returns as an empty list, not null, when nothing matches.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.ProcessMapping;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class ProcessMappingRepository {

	private static final Logger log = LoggerFactory.getLogger(ProcessMappingRepository.class);

	/**
	 * The container injects a shared, transaction-scoped EntityManager into this field.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	public void save(ProcessMapping processMapping) {
		entityManager.persist(processMapping);
	}

	public List<ProcessMapping> findAll() {
		return entityManager.createNamedQuery("processMapping.findAll", ProcessMapping.class).getResultList();
	}

	/**
	 * Mappings are loaded first and removed one by one, so entity-level removal, including any
	 * cascades, applies to each one. If none match, only the flush runs.
	 */
	public void removeProcess(String bpmnProcessId) {
		log.debug("Remove process with bpmnProcessId: {}", bpmnProcessId);

		TypedQuery<ProcessMapping> query =
				entityManager
						.createNamedQuery("processMapping.findByBpmnProcessId", ProcessMapping.class)
						.setParameter("processId", bpmnProcessId);
		List<ProcessMapping> mappings = query.getResultList();

		log.debug("Trying to remove process mappings for process id {}. Entries found: {}",
				bpmnProcessId, mappings.size());

		for (ProcessMapping mapping : mappings) {
			log.debug("Removing {}", mapping);
			entityManager.remove(mapping);
		}
		// force the deletion of all entries for the bpmn process
		entityManager.flush();
	}

	/**
	 * The argument must be a managed entity. JPA rejects removal of a detached instance with an
	 * IllegalArgumentException.
	 */
	public void remove(ProcessMapping processMapping) {
		log.debug("Removing {}", processMapping);
		entityManager.remove(processMapping);
	}

	public List<ProcessMapping> findByMessageIds(List<String> messageIds) {
		// An empty id list returns at once without running an IN query on an empty collection,
		// which can match nothing anyway and is not accepted by every provider.
		if (messageIds.isEmpty()) {
			return Collections.emptyList();
		}

		TypedQuery<ProcessMapping> query =
				entityManager
						.createNamedQuery("processMapping.findByMessageIds", ProcessMapping.class)
						.setParameter("ids", messageIds);

		return query.getResultList();
	}


	/**
	 * Fetches the message processes by comparing the message dates.
	 *
	 * @param messageDate the date of the message in question
	 * @param sedexId     id of the mandant
	 * @return list of processMappings up to the given message date
	 */
	public List<ProcessMapping> findByMessageUntilDate(Date messageDate, String sedexId) {
		// Both parameters are bound exactly as given. Which mappings count as "up to" the date,
		// inclusive or not, is decided by the named query.
		TypedQuery<ProcessMapping> query =
				entityManager
						.createNamedQuery("processMapping.findByMessageUntilDate", ProcessMapping.class)
						.setParameter("messageDate", messageDate)
						.setParameter("sedexId", sedexId);

		return query.getResultList();
	}

	/**
	 * Fetches message processes by the message id, the participant id and the process name
	 *
	 * @return list of matching processMappings
	 */
	public List<ProcessMapping> findMessageInProcess(String messageId, String sedexId, String processName) {
		// All three values must match for a mapping to be returned. The result is a list because
		// several mappings can share the same message, mandant and process.
		TypedQuery<ProcessMapping> query =
				entityManager
						.createNamedQuery("processMapping.findMessageInProcess", ProcessMapping.class)
						.setParameter("messageId", messageId)
						.setParameter("sedexId", sedexId)
						.setParameter("processName", processName);

		return query.getResultList();
	}

}
