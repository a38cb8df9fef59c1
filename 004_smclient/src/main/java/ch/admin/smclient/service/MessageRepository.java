/*
 * Runs JPA lookups and writes for Message and Audit entities through the injected EntityManager,
 * mostly by named queries with parameters bound by name. Lookups by messageId come in widening
 * forms: the id alone, the id with sedexId and recipient, and these plus a process name joined
 * through ProcessMapping.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.User;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Name("messageRepository")
@AutoCreate
public class MessageRepository {
  
  @In
  EntityManager entityManager;

  public List<Message> findByUserNotDeleted(User user) {
    Query query = entityManager.createNamedQuery("messages.findByUserNotDeleted");
    query.setParameter("recipientId", user.getLogicSedexId());
    return query.getResultList();
  }

  public Message findById(Long id) {
    return entityManager.find(Message.class, id);
  }

  public List<Message> findByMessageId(String messageId) {
      Query query = entityManager.createNamedQuery("message.findByMessageId");
      query.setParameter("messageId", messageId);
      return query.getResultList();
  }
  
  
  public List<Message> findByMessageId(String messageId, String sedexId,
      String recipientId) {
    
    // An equals parameter cannot match a null recipient in JPQL, so the named query is swapped for
    // one testing "recipientId is null"; the sedexId and messageId parameters below are set on
    // whichever query remains.
    Query query = entityManager.createNamedQuery("message.findByMessageIdAndMandantAndReceipent");
    if (recipientId == null) {
      query = entityManager.createQuery("from Message where messageId = :messageId and sedexId = :sedexId and recipientId is null");
    } else {
      query.setParameter("recipientId", recipientId);
    }
    query.setParameter("sedexId", sedexId);
    query.setParameter("messageId", messageId);
    return query.getResultList();
  }
  
  /**
   * @param messageId
   * @param sedexId
   * @param recipientId may be null
   * @return the single matching Message
   */
  public Message findByMessageId(String messageId, String sedexId,
      String recipientId, String processName) {
    
    // The same swap as above, joined to ProcessMapping on messageId and sedexId; procName is set
    // in both branches, so the named query must declare that parameter too.
    Query query = entityManager.createNamedQuery("message.findByMessageIdAndMandantAndReceipentAndProcessName");
    if (recipientId == null) {
      // TODO: add named query without recipient in the DB mapping for use if recipient is null
      query = entityManager.createQuery("select m from Message m, ProcessMapping pm where m.messageId = :messageId and m.sedexId = :sedexId and m.recipientId is null"
          + " and pm.messageId = m.messageId and pm.sedexId = m.sedexId and pm.processName = :procName");
    } else {
      query.setParameter("recipientId", recipientId);
    }
    query.setParameter("sedexId", sedexId);
    query.setParameter("messageId", messageId);
    query.setParameter("procName", processName);
    
    query.getResultList();
    // Throws NoResultException when nothing matches and NonUniqueResultException when more than
    // one row does.
    return (Message) query.getSingleResult();
  }
  
  /**
   * queryName chooses the named query; both public callers bind messageDate and sedexId, so each
   * query they name must declare both parameters.
   */
  private synchronized List<String> getMessageIdsFromDate(String queryName, Date messageDate, String sedexId){
	  
	  Query query = entityManager.createNamedQuery(queryName);
	  query.setParameter("messageDate",messageDate);
	  query.setParameter("sedexId", sedexId);
	  return query.getResultList();
  }
  
  
  public List<String> getMessageIdsFromDate(Date messageDate, String sedexId){
	return getMessageIdsFromDate("messages.idsFromNdays", messageDate, sedexId);
  }
  

  public List<String> getMessageIdsUntilDate(Date messageDate, String sedexId){
	return getMessageIdsFromDate("messages.idsUntilNdays", messageDate, sedexId);
	}
  
  public void remove(Message message) {
    entityManager.remove(message);
  }

  public void markDeleted(Message message) {
	// Reloads by id so that the state change lands on a managed instance; the id must exist in the
	// database.
	Message m = findById(message.getId());
    m.setMessageState(Message.MessageState.DELETE);
    entityManager.persist(m);
  }

  public void persist(Message message) {
    entityManager.persist(message);
  }
  
  public void persist(Audit audit){
    entityManager.persist(audit);
  }

  /**
   * Wenn mehr als eine Message die gleiche messageId haben, aber unterschiedliche SedexId oder recipient, wird nur
   * die Message mit der im Parameter gegebenen sedexId gelöscht
   * @param messageId
   * @param sedexId
   */
  public void delete(String messageId, String sedexId) {
    
    List<Message> messages = findByMessageId(messageId);
    // The recipient is not compared, so every row with this messageId under the mandant is
    // removed; sedexId must not be null, because equals is called on it.
    for (Message m : messages) {
      if (sedexId.equals(m.getMandant().getSedexId())) {
           entityManager.remove(m);
      }
    }
    
  }
}
