package ch.admin.smclient.service;

import ch.admin.smclient.model.ProcessMapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

/**
 * Database-access-object for ProcessMapping.
 * 
 */
@Name("processMappingRepository")
@AutoCreate
public class ProcessMappingRepository {
    /**
     * Seam injects the entity manager on each call. persist and remove take effect in the database
     * when the persistence context is flushed.
     */
    @In
    EntityManager entityManager;

    /**
     * Saves a process mapping into the database.
     * 
     * @param processMapping
     *            object to save.
     */
    public void save(ProcessMapping processMapping) {
        entityManager.persist(processMapping);
    }

    /**
     * Finds all process mappings.
     * 
     * @return all process mappings.
     */
    @SuppressWarnings("unchecked")
    public List<ProcessMapping> findAll() {
        return entityManager.createNamedQuery("processMapping.findAll")
                .getResultList();
    }

    /**
     * Removes a process with the given id from the database.
     * 
     * @param processId
     *            of the process to delete.
     */
    @SuppressWarnings("unchecked")
    public void removeProcess(Long processId) {
        // Every mapping with this processId is removed. If none exist, nothing happens.
        Query query = entityManager.createNamedQuery("processMapping.findByProcessId");
        query.setParameter("processId", processId);
        List<ProcessMapping> mappings = query.getResultList();
        for (ProcessMapping mapping : mappings) {
            entityManager.remove(mapping);
        }
    }

    /**
     * Finds a list of all process mappings for the given list of messages.
     * 
     * @param messageIds of the message to find the process for
     * @return all process mappings
     */
    @SuppressWarnings("unchecked")
    public List<ProcessMapping> findByMessageIds(final List<String> messageIds) {
        if (messageIds.isEmpty()) {
            return new ArrayList<ProcessMapping>(); // "in ()" is no valid query
        }
        Query query = entityManager.createNamedQuery("processMapping.findByMessageIds");
        // The whole list is bound to one collection parameter of the named query.
        query.setParameter("ids", messageIds);
        return query.getResultList();
    }

    /**
     * Returns all mappings of the given mandant until the given messageDate
     * 
     * @param messageDate all mappings until this date
     * @param sedexId sedexId of the mandant
     * @return a List of ProcessMappings until the given messageDate
     */
    @SuppressWarnings("unchecked")
    public List<ProcessMapping> findByMessageUntilDate(Date messageDate, String sedexId) {
        // The date and mandant filters are defined by the named query, not here.
        Query query = entityManager.createNamedQuery("processMapping.findByMessageUntilDate");
        query.setParameter("messageDate", messageDate);
        query.setParameter("sedexId", sedexId);
        return query.getResultList();
    }

    /**
     * Returns a list of processes with the given name that contain the given message
     * @param messageId MessageId of the message we look for
     * @param sedexId sedexId of the message
     * @param processName name of the process
     * 
     * @return List of processes
     */
    @SuppressWarnings("unchecked")
    public List<ProcessMapping> findMessageInProcess(String messageId, String sedexId, String processName) {
        // All three parameters must match for a mapping to be returned.
        Query query = entityManager.createNamedQuery("processMapping.findMessageInProcess");
        query.setParameter("messageId", messageId);
        query.setParameter("sedexId", sedexId);
        query.setParameter("processName", processName);

        return query.getResultList();
    }

}
