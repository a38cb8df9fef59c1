/*
 * Provides JPA data access for Message entities and their audit records, using named queries plus
 * one inline JPQL query. It covers lookups by user, id, message id and date window, removal and
 * soft deletion, and saves that choose between persist and merge. updateAudit combines these to
 * record a state change as a new Audit attached to the message.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.User;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.jboss.seam.Component;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Name("messageRepository")
@AutoCreate
public class MessageRepository {
	private static final Logger log = LoggerFactory.getLogger(MessageRepository.class);
	/**
	 * Used when no recipient is given, because comparing a column with a null parameter does not
	 * match rows whose recipient is null.
	 */
	private static final String FIND_BY_MESSAGEID_AND_SEDEXID_AND_RECIPIENTID_NULL = "SELECT m FROM Message m where m.messageId = :messageId and m.mandant.id = :sedexId and m.recipientId is null";

	@In
	EntityManager entityManager;

	public static MessageRepository instance() {
		return (MessageRepository) Component.getInstance("messageRepository");
	}

	public List<Message> findByUserNotDeleted(User user) {
	    TypedQuery<Message> query = entityManager.createNamedQuery("messages.findByUserNotDeleted", Message.class);
	    query.setParameter("recipientId", user.getLogicSedexId());
	    return query.getResultList();
	}


	public Message findById(Long id) {
		return entityManager.find(Message.class, id);
	}

	public List<Message> findByMessageId(String messageId) {
		TypedQuery<Message> query = entityManager.createNamedQuery("message.findByMessageId", Message.class);
		query.setParameter("messageId", messageId);
		return query.getResultList();
	}

	public List<Message> findByMessageId(String messageId, String sedexId, String recipientId) {
		TypedQuery<Message> query = entityManager.createNamedQuery("message.findByMessageIdAndMandantAndReceipent", Message.class);
		// The named query is created first and replaced when recipientId is null. Both queries
		// bind sedexId and messageId.
		if (recipientId == null) {
			query = entityManager.createQuery(FIND_BY_MESSAGEID_AND_SEDEXID_AND_RECIPIENTID_NULL, Message.class);
		} else {
			query.setParameter("recipientId", recipientId);
		}
		query.setParameter("sedexId", sedexId);
		query.setParameter("messageId", messageId);
		return query.getResultList();
	}

	public void deleteGroupedMessageAuditByMsg(Message message) {
		Query query = entityManager.createNamedQuery("GroupedMessageAudit.deleteByMessageId");
		query.setParameter("message", message);
		query.executeUpdate();
	}

	public List<String> getMessageIdsFromDate(Date messageDate, String sedexId) {
		return getMessageIdsFromDate("messages.idsFromNdays", messageDate, sedexId);
	}

	public List<String> getMessageIdsUntilDate(Date messageDate, String sedexId) {
		return getMessageIdsFromDate("messages.idsUntilNdays", messageDate, sedexId);
	}

	public void remove(Message message) {
		log.debug("Removing {}", message);
		this.entityManager.remove(message);
		// The flush sends the delete to the database now, so constraint errors show up in this
		// call rather than at commit.
		entityManager.flush();
	}

	public void markDeleted(Message message) {
		// The message is reloaded by id so the state is changed on the managed instance; it must
		// already be stored, or findById returns null.
		Message m = this.findById(message.getId());
		m.setMessageState(Message.MessageState.DELETE);
		this.entityManager.persist(m);
	}

	@Transactional
	public void persist(Message message) {
		// A managed instance, or a new one without an id, is persisted. A detached instance with
		// an id is merged, and since the merged copy is not returned, the caller's object stays
		// detached.
		if(this.entityManager.contains(message) || message.getId() == null) {
			this.entityManager.persist(message);
		} else {
			this.entityManager.merge(message);
		}
	}

	@Transactional
	public void persist(Message message, Audit audit) {
		this.entityManager.persist(audit);
		this.persist(message);
	}

	public void persist(Audit audit){
		this.entityManager.persist(audit);
	}

	@Transactional
	public void updateAudit(Message msg, Message.MessageState state, String oldFilename, String errorText) {
		log.debug("update audit trail for message with id '{}', messageId '{}', messageState {}", msg.getId(), msg.getMessageId(), state);
		// The audit snapshot is taken from the passed object after its state is set. The message
		// is reloaded afterwards so that, when it already has an id, the audit and the audit trail
		// refer to the managed instance.
		Audit audit = new Audit(msg);
		msg.setMessageState(state);
		audit.updateAudit(msg);
		audit.setOldFileName(oldFilename);
		audit.setError(errorText);
		if (msg.getId() != null) {
			msg = this.findById(msg.getId());
		}
		audit.setMessage(msg);
		msg.addAuditTrail(audit);
		this.persist(audit);
		this.persist(msg);
		log.debug("Audit updated for message id '{}', audit id '{}'", msg.getMessageId(), audit.getId());
	}

	public void persist(GroupedMessageAudit groupedMessageAudit) {
		this.entityManager.persist(groupedMessageAudit);
	}

	/**
	 * The audit of the internal message internalId of the grouped message refMsgId, or null.
	 */
	public GroupedMessageAudit getGroupedMessageAuditByMsgAndInternalMessageId(String refMsgId, String internalId) {
		List<GroupedMessageAudit> audits = entityManager.createQuery(
				"select gm from GroupedMessageAudit gm where gm.message.messageId = :messageId and gm.messageId = :internalId",
				GroupedMessageAudit.class)
				.setParameter("messageId", refMsgId)
				.setParameter("internalId", internalId)
				.getResultList();
		return audits.isEmpty() ? null : audits.get(0);
	}


	/**
	 * Deletes each message with the given messageId for the provided sedexId.
	 *
	 * @param messageId the messageId
	 * @param sedexId   the sedex identifier
	 */
	public void delete(String messageId, String sedexId) {
		List<Message> messages = findByMessageId(messageId);
		for (Message m : messages) {
			// Filters in memory by the mandant's sedexId, after loading every message with this
			// message id; sedexId must not be null.
			if (sedexId.equals(m.getMandant().getSedexId())) {
				this.entityManager.remove(m);
			}
		}
	}

	/**
	 * The two date queries share this method and differ only in the named query. Because it is
	 * synchronized, concurrent calls on this bean run one after another.
	 */
	private synchronized List<String> getMessageIdsFromDate(String queryName, Date messageDate, String sedexId) {
		TypedQuery<String> query = entityManager.createNamedQuery(queryName, String.class);
		query.setParameter("messageDate", messageDate).setParameter("sedexId", sedexId);
		return query.getResultList();
	}
}
