/*
 * Keeps the mailboxes of a mandant (sedexId) in step between database rows and files. Each Message
 * row stores the absolute path of its mailbox directory as its folder. Queries read messages by
 * mandant, folder path, filters or ids. Relocation persists the new state, folder and audit entry
 * first and then moves the files inside a TransactionalFileResource session. Batch print and
 * export claim the message ids in a shared in-memory set, check that every message is still in the
 * inbox, handle each one (moving it to DELETED), and release the ids in a finally block. Every
 * public method runs in a transaction because of the class annotation; the one instance serves its
 * callers one after another.
 */
package ch.admin.smclient.service.postfach;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.page.DataPage;
import ch.admin.smclient.service.CsvRenderer;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.ElmMessageProducer;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.PdfRenderer;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.exceptions.MessageLockedException;
import ch.admin.smclient.service.exceptions.MissingFopXsltException;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.util.DebugUtils;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.util.file.CopyToDirectory;
import ch.admin.smclient.util.file.MoveToDirectory;
import ch.admin.smclient.util.file.TransactionalFileResource;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.print.PrintService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.Transactional;

/**
 * Servicebeans for mailbox.
 */
@Name("mailboxService")
@Scope(ScopeType.APPLICATION)
@Synchronized
@AutoCreate
@Transactional
public class MailboxService {
	

	private static final Logger log = LoggerFactory.getLogger(MailboxService.class);
	
	/**
	 * filenameFromSubject puts this in place of each whitespace character of a subject, so "Tax
	 * return" becomes "Tax__return".
	 */
	private static final String REPLACEMENT_CHAR = "_";
	
	/**
	 * Both queries stop right after the mandant condition, so selectMessagesByMailbox can append
	 * criteria that each begin with " AND ". The sedexId is always bound to positional parameter
	 * 1.
	 */
	public static final String SELECT_QUERY = "SELECT message FROM Message message WHERE message.mandant.sedexId = ?1";
	public static final String COUNT_QUERY = "SELECT COUNT(id) FROM Message message WHERE message.mandant.sedexId = ?1";
	/**
	 * Matches the folder as an exact path string and uses a strict lastChange comparison;
	 * getMessageOlderThan binds the folder to the DELETED directory of the mandant.
	 */
	public static final String SELECT_OLDER = "SELECT message FROM Message message WHERE lastChange < :messageDate AND folder = :folder AND message.mandant.sedexId = :sedexId";
	/**
	 * Takes a collection parameter; getMessageById(List) returns before running it when the list
	 * is null or empty.
	 */
	public static final String GET_BY_ID_QUERY = "SELECT message FROM Message message WHERE message.id IN (:message_ids)";

	private static final String DEFAULT_SORT_COLUMN = "messageDate";
	
	/**
	 * Matches every folder whose path starts with the bound prefix. The ESCAPE clause lets
	 * getMessageTypes double the backslashes in a path so they are read literally, not as escapes.
	 */
	public static final String SELECT_ALL_MSG_TYPES 
		= "SELECT DISTINCT messageType, subMessageType FROM Message WHERE folder LIKE :folder ESCAPE :escChar ORDER BY messageType";
	private static final String ESCAPE_CHAR = "\\";
	/**
	 * This variant has no ESCAPE clause; it is used when no folder is given and the pattern is
	 * just "%", which matches every folder.
	 */
	public static final String SELECT_ALL_MSG_TYPES_TEST 
		= "SELECT DISTINCT messageType, subMessageType FROM Message WHERE folder LIKE :folder ORDER BY messageType";
	public static final String GET_LAST_MESSAGE_CHANGE = "SELECT MAX(smTimeStamp) FROM Audit WHERE message_id = :message_id";

	/**
	 * The left outer join keeps messages that have no internal messages; both queries bind the
	 * mandant through the named parameter sedexId.
	 */
	public static final String SELECT_FROM_GROUPEDMESSAGEAUDIT_QUERY = "SELECT message FROM Message message left outer join message.internalMessages GroupedMessageAudit where message.mandant.sedexId = :sedexId";

	public static final String COUNT_FROM_GROUPEDMESSAGEAUDIT_QUERY = "SELECT count(message.id) FROM Message message left outer join message.internalMessages GroupedMessageAudit where message.mandant.sedexId = :sedexId";
	@In
	private MessageRepository messageRepository;

	@In
	private EntityManager entityManager;

	@In
	private MessagePrinter messagePrinter;

	@In
	private PdfRenderer pdfRenderer;

	@In
	private CsvRenderer csvRenderer;

	@In
	private DirectoryRepository directoryRepository;

	@In
	private DomainRepository domainRepository;

	@In
	private TransactionalFileResource transactionalFileResource;

	@In
	private FileRepository fileRepository;


	/**
	 * Shared by all export calls. Its value goes between the subject and the source file name, so
	 * two exports with the same subject in the same minute get different names unless the random
	 * values match.
	 */
	private static final Random random = new Random();

	/**
	 * Returns the path to a given messagefolder (depending on the mailbox oject).	 
	 * Path is derivded from the configurration of the folder the Message is located in 
	 *	e.g. getDirLocation(inbox).
	 * @param sedexId
	 * 			the sedexId of the mandant
	 * @param key
	 * 			The name of the mailbox you are trying to get.
	 * @return a file location pointing to a mailbox directory
	 */
	public File getDirLocation(String sedexId, String key) {
		return directoryRepository.getDirectoryLocation(sedexId, key);
	}
	
	/**
	 * Returns the path to a given messagefolder (depending on the mailbox object).
	 * Path is derivded from the configurration of the folder the Message is located in 
	 *	e.g. getDirLocation(inbox).
	 * @param sedexId
	 * 			The sedexid of the mandant to retrieve folder from.
	 * @param key
	 * 			The name of the mailbox you are trying to get.
	 * @param domain
	 * 			The domain of the mailbox.
	 * @return a file location pointing to a mailbox directory
	 */
	public File getDirLocation(String sedexId, String key, Domain domain) {
		return directoryRepository.getDirectoryLocation(sedexId, key, domain);
	}
	
	/**
	 * Returns the messages in the deleted folder whose last change is older than the given date.
	 * @param sedexId the sedexid of the mandant for which to get the Messages
	 * @param olderThan messages older than this date
	 * @return list of found messages
	 */
	public List<Message> getMessageOlderThan(String sedexId, Date olderThan) { 
		// The folder column holds an absolute directory path, so the DELETED directory of the
		// mandant is resolved and compared as a string. A message whose lastChange equals
		// olderThan is not returned.
		TypedQuery<Message> query = entityManager.createQuery(SELECT_OLDER, Message.class);
		File location = directoryRepository.getDirectoryLocation(sedexId, MailboxFolder.DELETED.getLocationKey());
		query.setParameter("folder", location.getAbsolutePath());
		query.setParameter("messageDate", olderThan);
		query.setParameter("sedexId", sedexId);
		return query.getResultList();
	}

	/**
	 * Returns a Collection of File objects representing all messages of a given messagefolder,
	 * filtered by the ELM receive extensions.
	 * @param folder the mailbox folder to list
	 * @param sedexId Sedex ID for which to get the messages
	 * @return Collection of File object, representing a valid message
	 */
	public Collection<File> getFileMessageList(MailboxFolder folder, String sedexId) {
		// The ELM domain is looked up on every call and used to resolve the folder, so the listing
		// always comes from the mandant's ELM-specific directory.
		final Domain domain = domainRepository.findByName(DomainParameters.ELM.getName());
		File directory = directoryRepository.getDirectoryLocation(sedexId, folder.getLocationKey(), domain);
		// A null or missing directory is logged and gives an empty list instead of an exception.
		if (directory != null && directory.exists()) {
			String[] receiveExtentions = DomainParameters.ELM.getReceiveExtentions();
			String[] wildcards = new String[receiveExtentions.length];
			// Each receive extension becomes a suffix pattern; an entry ".x" turns into "*.x".
			for (int i = 0; i < receiveExtentions.length; i++) {
				String extention = receiveExtentions[i];
				wildcards[i] = "*" + extention;
			}
			// Matching ignores case, so "*.x" also accepts "A.X".
			WildcardFileFilter fileFilter = WildcardFileFilter.builder().setWildcards(wildcards).setIoCase(IOCase.INSENSITIVE).get();		
			// With a null directory filter, commons-io does not descend into subdirectories, so
			// only files directly inside the folder are returned.
			return FileUtils.listFiles(directory, fileFilter, null);

		}
		log.error("Directory {} ({}) does not exist for mandant {}.", directory, folder.getLocationKey(), sedexId);
		return Collections.emptyList();
	}


	/**
	 * Selects a page of the messages for a given mandant using like and equals filters.
	 * @param first first result
	 * @param numberOfResults max number of results
	 * @param sortedByColumn sorted by column name (messageDate if empty)
	 * @param likeFilter used to apply 'LIKE' (text values) filter(s)
	 * @param equalsFilter used to apply 'EQ' (non-text values) filter (s)
	 * @param newerThan only messages newer than this date will be returned
	 * @param isAcs sorting order
	 * @param sedexId the sedexid of the mandat for which to get the messages
	 * @return the page of messages, with the number of all messages that match
	 */
	public DataPage<Message> selectMessagesByMailbox(int first, int numberOfResults, String sortedByColumn, Map<String, Object> likeFilter, Map<String, Object> equalsFilter, Date newerThan, boolean isAcs, String sedexId) {  //NOSONAR
		// A null or empty map adds no criteria and binds no parameters. With both maps empty and
		// newerThan null, the query is SELECT_QUERY alone.
		final boolean isLikeFilter = likeFilter != null && likeFilter.size() > 0;
		final boolean isEqualsFilter = equalsFilter != null && equalsFilter.size() > 0;
				
		final StringBuilder sqlFilter = new StringBuilder();
		
		if (isLikeFilter) {
			// Each map key is used both as the Message property and as the parameter name. For
			// likeFilter {subject: "abc"} and equalsFilter {messageType: "t"}, the query gains "
			// AND message.subject LIKE :subject AND message.messageType = :messageType".
			addQueryCriteria(sqlFilter, likeFilter, true);
		}
		
		if (isEqualsFilter) {
			addQueryCriteria(sqlFilter, equalsFilter, false);
		}
		if(newerThan!=null){
			// The comparison is strict: a message received exactly at newerThan is excluded.
			sqlFilter.append(" AND message.receivedDate > :oldestMessage");
		}
		final StringBuilder sqlSelectQuery = new StringBuilder(SELECT_QUERY);
		sqlSelectQuery.append(sqlFilter);
		sqlSelectQuery.append(" ORDER BY message.").append(StringUtils.defaultIfEmpty(sortedByColumn, DEFAULT_SORT_COLUMN));
		sqlSelectQuery.append(isAcs ? " ASC" : " DESC");
		
		final TypedQuery<Message> querySelect = entityManager.createQuery(sqlSelectQuery.toString(), Message.class);
		final TypedQuery<Long> queryCount = entityManager.createQuery(COUNT_QUERY + sqlFilter, Long.class);
		// The parameter names bound below must be the same keys that addQueryCriteria wrote into
		// the query string, or the query rejects them.
		for (Query query : new Query[] { querySelect, queryCount }) {
			query.setParameter(1, sedexId);
			if (isLikeFilter) {
				// LIKE values are wrapped in "%", so "abc" matches any property value that contains
				// abc.
				setQueryParams(query, likeFilter, true);
			}
			if (isEqualsFilter) {
				setQueryParams(query, equalsFilter, false);
			}
			if (newerThan != null) {
				query.setParameter("oldestMessage", newerThan);
			}
		}
		querySelect.setFirstResult(first);
		querySelect.setMaxResults(numberOfResults);
		
		List<Message> messages = querySelect.getResultList();	
		return new DataPage<Message>(queryCount.getSingleResult().intValue(), first, messages);
	}


	/**
	 * Counts all messages for the given mailbox and mandant. 
	 * @param sedexId the sedexid of the mandat for which to count the messages
	 * @param folder imap folder (send, inbox, ...), must not be null.
	 * @return number of messages
	 */
	public int getNumberOfMessages(String sedexId, MailboxFolder folder) {
		StringBuilder queryString = new StringBuilder();
		queryString.append("SELECT COUNT(*) ")
			.append("FROM Message message ")
			.append("WHERE message.folder = ?1 ")
			.append("AND message.mandant.sedexId = ?2");
		
		// The three inbox views narrow the count: INBOX_UNREAD and INBOX_READ by the read flag,
		// INBOX_IMPORTANT to priority 1. Every other folder counts all of its rows, each in the
		// directory its own location key resolves to.
		if (folder == MailboxFolder.INBOX_UNREAD) {
			queryString.append(" AND message.messageRead=false");
		}
		if (folder == MailboxFolder.INBOX_IMPORTANT) {
			queryString.append(" AND message.messagePriority=").append(1);
		}
		if (folder == MailboxFolder.INBOX_READ) {
			queryString.append(" AND message.messageRead=true");
		}
		
		TypedQuery<Long> queryCount = entityManager.createQuery(queryString.toString(), Long.class);
		File location = directoryRepository.getDirectoryLocation(sedexId, folder.getLocationKey());
		queryCount.setParameter(1, location.getAbsolutePath());
		queryCount.setParameter(2, sedexId);
		// COUNT always yields exactly one row, so get(0) is present; the Long is narrowed to int.
		return queryCount.getResultList().get(0).intValue();
	}

	/**
	 * Returns all messagetypes and subtypes for the given mailbox.
	 * @param sedexId the sedexid of the mandat for which to get the messagetypes
	 * @param folder imap folder (send, inbox, ...) will be ignored if null.
	 * @return List of 2-element Arrays (messagetype, subtype)
	 */
	public List<Object[]> getMessageTypes(String sedexId, MailboxFolder folder) {
		// Neither query filters on sedexId; the mandant only serves to resolve the folder path.
		// With a null folder, the types of all messages of every mandant are returned.
		String queryName = folder != null ? SELECT_ALL_MSG_TYPES : SELECT_ALL_MSG_TYPES_TEST;
		TypedQuery<Object[]> query = entityManager.createQuery(queryName, Object[].class);
		if (folder != null) {
			// Example: a path C:\in becomes the pattern C:\\in%. The escape turns each doubled
			// backslash back into a literal one, and the trailing % also accepts paths that only
			// start with this one.
			File location = directoryRepository.getDirectoryLocation(sedexId, folder.getLocationKey());
			// escape the escape character contained in the path for the LIKE expression
			query.setParameter("folder", location.getAbsolutePath().replace(ESCAPE_CHAR, ESCAPE_CHAR + ESCAPE_CHAR) + "%");
			query.setParameter("escChar", ESCAPE_CHAR);
		} else {
			query.setParameter("folder", "%");
		}
		return query.getResultList();
	}
	
	public List<String> getMessageStatuses() {
		// Distinct state texts across all mandants and folders.
		TypedQuery<String> query = entityManager.createQuery("SELECT DISTINCT currentStateMsg FROM Message", String.class);
		return query.getResultList();
	}

	/**
	 * Returns the messages with the given ids.
	 * @param ids list of id of the messages to select
	 * @return list of messages, empty if no ids are given
	 */
	public List<Message> getMessageById(List<Long> ids) {
		List<Message> inTmp = new ArrayList<>();
		// Null or empty input gives a fresh mutable list, and an empty IN clause never reaches the
		// database.
		if (ids == null || ids.size() < 1) {
			log.debug("there is no messages to select returning emptylist");
			return inTmp;
		}
		TypedQuery<Message> querySelect = entityManager.createQuery(GET_BY_ID_QUERY, Message.class);
		querySelect.setParameter("message_ids", ids);
		
		inTmp = querySelect.getResultList();
		return inTmp;
	}
	
	/**
	 * Returns a single message or null if you want to reload a deleted message or if id is null.
	 * @param id Id of the message.
	 * @return single message
	 */
	public Message getMessageById(Long id) {
		// EntityManager.find returns null for an unknown id and throws for a null id. The catch
		// turns any such exception into null, so callers must handle a null result.
		try {
			return entityManager.find(Message.class, id);
		} catch (Exception ex) { // NOSONAR
			log.warn("No Message with Id {} found", id, ex);
			DebugUtils.printTrxStatus(log, "After find message by id");
			return null;
		}
	}

	/**
	 * Moves message to a new mailbox.
	 * @param msg Message to move. 	
	 * @param mailFolder Mailbox to move the message
	 * @param state New {@link Message.MessageState} Status.
	 */
	public void moveMessage(final Message msg, final MailboxFolder mailFolder, final Message.MessageState state) {
		// The shorter overloads all end in relocateMessage with no additional file, passing the
		// domain (possibly null) on to the directory lookup.
		moveMessage(msg, mailFolder, null, state, null); 
	}
	
	/**
	 * Moves message to a new mailbox.
	 * @param msg Message to move. 	
	 * @param mailFolder Mailbox to move the message
	 * @param state New {@link Message.MessageState} Status.
	 * @param domain Domain object.
	 */
	public void moveMessage(final Message msg, final MailboxFolder mailFolder, final Message.MessageState state, final Domain domain) {
		moveMessage(msg, mailFolder, null, state, domain); 
	}
	
	/**
	 * Moves message to a new mailbox.
	 * @param msg Message to move. 	
	 * @param folder Mailbox to move the message
	 * @param file Another file which is stored in the source directory of the message. Can be null.
	 * @param state New {@link Message.MessageState} Status.
	 */
	public void moveMessage(Message msg, MailboxFolder folder, File file, Message.MessageState state) {
		relocateMessage(msg, folder, file, state, null); 
	}

	/**
	 * Moves message to a new mailbox.
	 * @param msg Message to move. 	
	 * @param folder Mailbox to move the message
	 * @param file Another file which is stored in the source directory of the message. Can be null.
	 * @param state New {@link Message.MessageState} Status.
	 * @param domain Domain object.
	 */
	public void moveMessage(Message msg, MailboxFolder folder, File file, Message.MessageState state, Domain domain) {
		relocateMessage(msg, folder, file, state, domain); 
	}
	/**
	 * Moves messagePart to a new mailbox.
	 * @param forMessage - Message from messagereport to add
	 * @param folder - Mailbox to move the message
	 * @param messageFile - Messagefile to move
	 * @param headerFile - header of the message to move
	 * @param state - New {@link Message.MessageState} Status.
	 * @param domain - The domain that this message belongs to
	 * @throws SmClientApplicationException Exception occurred during message move
	 */
	public void moveMessage(Message forMessage, MailboxFolder folder, File messageFile, File headerFile, Message.MessageState state, Domain domain) throws SmClientApplicationException {
		// A new Message holding only the id, mandant, the message file's name and the message
		// file's directory as folder is passed to relocateMessage, with the header file as the
		// additional file.
		Message genericMessage = new Message();
		genericMessage.setId(forMessage.getId());
		genericMessage.setFileName(messageFile.getName());
		genericMessage.setFolder(messageFile.getAbsoluteFile().getParent());
		genericMessage.setMandant(forMessage.getMandant());
		try {
			// Any runtime failure during relocation, in the database or the file move, is rethrown
			// as the checked SmClientApplicationException with the cause message appended.
			relocateMessage(genericMessage, folder, headerFile, state, domain);
		} catch (Exception e) {
			throw new SmClientApplicationException("error occured while moving message: " + e.getMessage(), e); 
		}
	}

	/**
	 * Moves message to a given folder.
	 * @param message Message to move. 	
	 * @param destDir Mailbox to move the message
	 * @param additionalFile Another file which is stored in the source directory of the message. Can be null.
	 * @param state New {@link Message.MessageState} Status.
	 */
	@Transactional
	@SuppressWarnings("unused")
	public void relocateMessage(final Message message, final File destDir, final File additionalFile, Message.MessageState state) {
		log.info("Relocate message to new folder, message: {}, destDir: {}", message, destDir);

		Message msg = null;
		// The persistent entity is reloaded by id so the changes apply to the managed instance. A
		// message with no id, or with an unknown id, is treated as new, and the given instance is
		// persisted instead.
		if (message.getId() != null) {
			msg = getMessageById(message.getId());
		}
		if (msg == null) {
			log.info("No existing persistent message found with id: {}. Assume new message and use provided message instance: {}", message.getId(), message);
			msg = message;
		}

		// The source path is captured before setFolder runs, because the folder is about to
		// change.
		final File originalLocation = msg.getMessageLocation();
		// The Audit is built from the message before the state and folder change and updated after
		// it, then appended to the trail. Both entities are persisted before any file is touched.
		final Audit audit = new Audit(msg);
		msg.setMessageState(state);
		msg.setFolder(destDir.getAbsolutePath());
		audit.updateAudit(msg);
		msg.addAuditTrail(audit);
		
		log.debug("Persist new audit and update audit trail of message with id '{}', messageId {}, messageState {}", message.getId(), message.getMessageId(), state);
		
		DebugUtils.printTrxStatus(log, "Before persist");
		// persist new audit-entry before moving file to prevent file move if EntityManager.persist() fails
		entityManager.persist(audit);
		// persist message state, folder, and auditTrail
		entityManager.persist(msg);
		DebugUtils.printTrxStatus(log, "After persist");
		
		// check if message has been deleted completely 
		if (msg.getCurrentState() == Message.MessageState.COMPLETE_DELETED.getCode().intValue()) {
			// If the current state is COMPLETE_DELETED after the update, the method returns once
			// the database changes are persisted, and no file is moved.
			log.warn("w-0204 | Message {} was already completely deleted", msg.getMessageId());
			return;
		}
		log.debug("Relocating message with id {} from {} to {}", msg.getMessageId(), originalLocation, destDir);
		// The move is skipped when the file already sits at destDir/fileName. Relocating
		// /box/in/a.zip to /box/in only logs a warning, although state, folder and audit have
		// already been persisted.
		if (!originalLocation.equals(new File(destDir, msg.getFileName()))) {
			DebugUtils.printTrxStatus(log, "Before move");
			// Both moves run in one file session, so the message file and the optional additional
			// file are handled together by the TransactionalFileResource. A null or missing
			// additional file is ignored.
			transactionalFileResource.executeInTransaction(session -> {
				new MoveToDirectory(originalLocation, destDir).execute(session);

				if (additionalFile != null && additionalFile.exists()) {
					new MoveToDirectory(additionalFile, destDir).execute(session);
				}
			});

			DebugUtils.printTrxStatus(log, "After move");
						
		} else {
			log.warn("w-0209 | Unable to move message {}, cause {}", message.getMessageId(), "source and destination are the same for file"+originalLocation);
		}
		
		
		log.debug("Message {} moved", msg.getMessageId());
	}
	
	/**
	 * Moves message to a given folder.
	 * @param msg Message to move. 	
	 * @param destFolder Mailbox to move the message
	 * @param additionalFile Another file which is stored in the source directory of the message. Can be null.
	 * @param state New {@link Message.MessageState} Status.
	 * @param domain Domain object.
	 */
	public void relocateMessage(Message msg, MailboxFolder destFolder, File additionalFile, Message.MessageState state, Domain domain) {
		// Uses the message's mandant to resolve the target, so msg.getMandant() must be set; a
		// null domain is forwarded unchanged.
		File destDir = directoryRepository.getDirectoryLocation(msg.getMandant().getSedexId(), destFolder.getLocationKey(), domain);
				
		relocateMessage(msg, destDir, additionalFile, state);

	}

	/**
	 * Prepares an entry for permanently deletion. Replaces file name and folder of message by a placeholder string.
	 * Actual deletion of file must be done in extra step after calling this service.
	 * @param msg Message to prepare for delete.
	 */
	public void completeDelete(Message msg) {
		log.debug("Change status of {} to complete deleted", msg);
		
		// Falls back to the given instance when no persistent row is found; that instance is then
		// persisted as a new entity.
		Message toDelete = getMessageById(msg.getId());
		toDelete = (toDelete == null ? msg : toDelete);
		
		final Audit audit = new Audit(toDelete);
		toDelete.setMessageState(Message.MessageState.COMPLETE_DELETED);
		// Folder and file name are overwritten with the state's message text, so afterwards the
		// entity no longer points to its file. The caller must delete the file using a location
		// read before this call.
		toDelete.setFolder(Message.MessageState.COMPLETE_DELETED.getMessage());
		toDelete.setFileName(Message.MessageState.COMPLETE_DELETED.getMessage());
		audit.updateAudit(toDelete);
		toDelete.addAuditTrail(audit);
		
		entityManager.persist(audit);
		entityManager.persist(toDelete);
	}
	
	
	/**
	 * Copies message in the given mailbox of the default domain.
	 * @param message Message
	 * @param folder folder within the mailbox
	 */
	public void copyMessage(final Message message, final MailboxFolder folder) {
		copyMessage(message, folder, null);
	}

	/**
	 * Copies message in the given mailbox. 
	 * Used to keep a copy of the original message in the outbox after a new message
	 * has been sent.
	 * @param message Message
	 * @param folder folder within the mailbox
	 * @param domain Domain associated to the message.
	 */
	public void copyMessage(final Message message, final MailboxFolder folder, final Domain domain) {
		// The source is read from the message as it is; unlike relocation, the database row is not
		// changed.
		final File originalLocation = message.getMessageLocation();
		final File destDir = directoryRepository.getDirectoryLocation(message.getMandant().getSedexId(), folder.getLocationKey(), domain);
		
		log.debug("Copy from {} to {}", originalLocation, destDir);
		
		transactionalFileResource.executeInTransaction(session -> {

			// For ELM messages copied to ADAPTER_OUTBOX, the copy is named messageId plus ".zip",
			// and an existing target is left untouched. In every other case CopyToDirectory keeps
			// the original file name.
			if (domain != null &&
					domain.getName().equals(DomainParameters.ELM.getName()) &&
					folder == MailboxFolder.ADAPTER_OUTBOX) {
				File destFile = new File(destDir, message.getMessageId() + ".zip");
				if (session.fileExists(destFile)) {
					log.info("File {} already exists in adapter, it will not be overwritten", destFile);
				} else {
					session.copyFile(originalLocation, destFile);
				}
			} else {
				new CopyToDirectory(originalLocation, destDir).execute(session);
			}

			if (message.getEnvelope() != null) {
				log.debug("Copy from {} to {}", message.getEnvelope(), destDir);
				// The envelope is copied under a "tmp_" name and then moved to its real name, so
				// the final name only appears once the copy is complete.
				File tmpName = new File(destDir, "tmp_"+message.getEnvelope().getName());
				session.copyFile(message.getEnvelope(), tmpName);
				session.moveFile(tmpName, new File(destDir, message.getEnvelope().getName()));
			}
		});
	}

	/**
	 * Export message to {@link MailboxFolder#EXPORTED}-mailbox and move message to {@link MailboxFolder#DELETED}.
	 * @param originalMessage - Message that should be exported. Must be locked prior to agument, if with lock==false.
	 * @param locale - Locale of xsLT transformation
	 * @param checkLockMessage - if true, fails when the message is locked
	 * @return destination directory to which the message has been exported
	 * @throws IOException e
	 * @throws SmClientApplicationException SmClientAPPException	 
	 */
	public File exportMessage(Message originalMessage, String locale, boolean checkLockMessage) throws IOException, SmClientApplicationException { //NOSONAR
		// fetch original message again
		Message message = entityManager.find(Message.class, originalMessage.getId());
		// The row is reloaded and held under a pessimistic write lock until the transaction ends,
		// so concurrent exports of the same message wait on the database. The locked flag is
		// checked only when checkLockMessage is true.
		entityManager.lock(message, LockModeType.PESSIMISTIC_WRITE);
		if (checkLockMessage) {
			if (Boolean.TRUE.equals(message.getLocked())){
				String errorMsg = "%1$s is currently locked by another user".formatted(message.getMessageId());
				throw new MessageLockedException(errorMsg, message.getMessageId());
			}
		}
		final File zipLocation = message.getMessageLocation();
		final File destDir = directoryRepository.getDirectoryLocation(message.getMandant().getSedexId(), MailboxFolder.EXPORTED.getLocationKey());
		final Date date = new Date();
		// A missing or empty subject becomes "no_subject" in the export file name.
		final String subject = !StringUtils.isEmpty(message.getSubject()) ? message.getSubject() : "no_subject";
		String sedexId = message.getMandant().getSedexId();
		Domain domain = fileRepository.getDomain(sedexId, message.getMessageType(), message.getSubMessageType());
		// The split setting comes from the directory configuration for mandant, domain, type and
		// subtype, but any ELM zip is split regardless.
		boolean splitPdfOnExport = directoryRepository.getShouldSplitPdfonExport(sedexId, domain, message.getMessageType(), message.getSubMessageType());
		// ELM messages are always split on export
		if(ZipTool.isElmMessage(zipLocation)) {
			splitPdfOnExport = true;
		}
		// export pdf to temp folder
		final File tempPfdFull = pdfRenderer.exportZip2Pdf(message.getMandant().getSedexId(), zipLocation, locale, message.getReceivedDate(), splitPdfOnExport, message, checkLockMessage, true);
		log.debug("exportMessage(); tempPfdFull file generated for message {}", message.getMessageId());
				
		// move pdfs to export directory - for pdf split, result can be one or several pfds.
		Collection<File> files = FileUtils.listFiles(tempPfdFull.getParentFile(), null, true);
		// All files below the parent of the rendered file, subdirectories included, are moved in
		// one file session. With split PDFs this means one file per part.
		transactionalFileResource.executeInTransaction(session -> {
			for (File toMove : files) {

				// The date was fixed before the loop, so all files of one export share the same
				// minute stamp.
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
				String filenameFromSubject = filenameFromSubject(subject); //NOSONAR - filenameFromSubject is NOT a detected private method
				// Name pattern: <yyyy_MM_dd_HH_mm>_<subject>_<random int>_<temp name>. Subject
				// "Tax return" with temp file "p1.pdf" gives "..._Tax_return_-42_p1.pdf", where
				// the minus comes from a negative random value.
				String fileName = sdf.format(date) + "_" + filenameFromSubject + "_" + random.nextInt() + "_" + toMove.getName();
				fileName = cleanFilename(fileName);
				log.debug("exportMessage(): message of name {} to directory {}", fileName, destDir);
				File destFile = new File(destDir, fileName);
				// An invalid name raises an exception out of the file session, so the move to
				// DELETED below is never reached.
				if (isValidFileName(fileName)) {
					session.moveFile(toMove, destFile);
				} else {
					log.error("Unable to export message {} as {}", message.getMessageId(), destFile);
					throw new SmClientApplicationException("Unable to export message " + message.getMessageId() + " as " + destFile, null);
				}
			}
		});
		// The message moves to DELETED with state EXPORT only after all files are placed; the
		// temporary directory is removed afterwards.
		moveMessage(message, MailboxFolder.DELETED, Message.MessageState.EXPORT);
		transactionalFileResource.deleteDirectory(tempPfdFull.getParentFile());
		log.info("i-0117 | message {} exported", message.getMessageId());
		return destDir;
	}

	/**
	 * Export message to Csv
	 * @param originalMessage - Message that should be exported. Must be locked prior to agument, if with lock==false.
	 * @param locale - Locale of xsLT transformation
	 * @return destination directory to which the message has been exported
	 * @throws IOException e
	 * @throws SmClientApplicationException SmClientAPPException
	 */
	private File exportCsvMessage(Message originalMessage, String locale) throws IOException, SmClientApplicationException {
		// fetch original message again
		Message message = entityManager.find(Message.class, originalMessage.getId());
		// Follows the same flow as exportMessage, but with no database lock and no locked-flag
		// check; the CSV renderer's temporary directory supplies the files.
		final File messageLocation = message.getMessageLocation();
		final File destDir = directoryRepository.getDirectoryLocation(message.getMandant().getSedexId(), MailboxFolder.EXPORTED.getLocationKey());
		final Date date = new Date();
		final String subject = !StringUtils.isEmpty(message.getSubject()) ? message.getSubject() : "no_subject";

		// export csv to temp folder		
		final File tempCsv = csvRenderer.export2Csv(message, messageLocation, locale);
		log.debug("exportMessage(); tempCsv file generated");
		
		Collection<File> files = FileUtils.listFiles(tempCsv.getParentFile(), null, true);		
		transactionalFileResource.executeInTransaction(session -> {
			for (File toMove : files) {

				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
				String fileNameFromSubject = filenameFromSubject(subject);
				String fileName = sdf.format(date) + "_" + fileNameFromSubject + "_" + random.nextInt() + "_" + toMove.getName();
				fileName = cleanFilename(fileName);
				log.debug("exportMessage(): message of name {} to directory {}", fileName, destDir);
				File destFile = new File(destDir, fileName);
				if (isValidFileName(fileName)) {
					session.moveFile(toMove, destFile);
				} else {
					throw new SmClientApplicationException("Unable to export message as csv" + message.getMessageId() + " as " + destFile, null);
				}
			}
		});
		moveMessage(message, MailboxFolder.DELETED, Message.MessageState.EXPORT);
		transactionalFileResource.deleteDirectory(tempCsv.getParentFile());
		log.info("i-0117 | message {} exported as CSV", message.getMessageId());
		return destDir;
	}

	/**
	 * Generates pdf file of a message and copys it to a temporary directory for further processing.
	 * @param message Message
	 * @param locale of the pdf file. Used for gettings content from xsLT files
	 * @return generated file
	 * @throws IOException e
	 * @throws SmClientApplicationException SmClientAPPException
	 */
	public File generatePdfToPrint(Message message, String locale) throws IOException, SmClientApplicationException {
		final File zipLocation = message.getMessageLocation();
		// Renders one PDF without splitting and leaves it where the renderer wrote it; the message
		// is neither moved nor changed.
		return pdfRenderer.exportZip2Pdf(message.getMandant().getSedexId(), zipLocation, locale, message.getReceivedDate(), false, message, true, false);
	}

	/**
	 * Generates .csv file of a message
	 * @param message Message
	 * @param locale of the pdf file. Used for gettings content from xsLT files
	 * @return generated file
	 * @throws IOException e
	 * @throws SmClientApplicationException SmClientAPPException
	 */
	public File generateCsv(Message message, String locale) throws IOException, SmClientApplicationException {
		final File messageLocation = message.getMessageLocation();
		// Only renders; the message stays in its folder and the database is not touched.
		return csvRenderer.export2Csv(message, messageLocation, locale);
	}
	
	/**
	 * Prints a list of messages to a printService and moves the printed messages to the deleted folder.
	 * @param messageList messageList
	 * @param locale locale
	 * @param ps printService
	 * @return number of sucessfull printed messages, -1 if the messages are locked or not in the inbox
	 * @throws IOException if no print service is set
	 * @throws SmClientApplicationException SmClientAPPException
	 */
	public int printMessages(List<Message> messageList, String locale, PrintService ps) throws IOException, SmClientApplicationException {
		
		// A missing print service fails before any lock is taken, and an empty list returns 0
		// without locking.
		if (ps == null) {
			throw new IOException("Print service is not set");
		}
		if(messageList.isEmpty()) {
			return 0;
		}
		try {
			// Locking sits outside the try/finally, so a failed claim never releases ids held by
			// another caller. Once the claim succeeds, the finally always releases it.
			ensureMessagesLocked(messageList);
		} catch (MessageLockedException ex) {
			log.warn("Unable to print message {} as it is locked by another user", ex.getMessage());
			return -1;
		}
		try {
			// Messages are printed only if every one of them is still in the mandant's smclient
			// inbox; a single message elsewhere makes the whole batch return -1.
			if (ensureMessagesInInbox(messageList) == false) {
				log.warn("Unable to export message {} as it is not in inbox", messageList);
				return -1;
			}

			// Only the messages the printer reports as printed move to DELETED with state PRINT,
			// so the return value can be smaller than the list size.
			List<Message> printedMessages = messagePrinter.printMessages(messageList, locale, ps, false);

			for (Message msg : printedMessages) {
				moveMessage(msg, MailboxFolder.DELETED, Message.MessageState.PRINT);
			}
			return printedMessages.size();
		} finally {
			unlockMessages(messageList);
		}

	}

	/**
	 * Export messages as pdf files to a directory.
	 * @param messageList messageList
	 * @param locale locale
	 * @return number of exported messages
	 */
	public int exportMessages(List<Message> messageList, String locale) {
		try {
			// For an empty list, both the claim and the inbox check succeed trivially, and 0 is
			// returned.
			ensureMessagesLocked(messageList);
		} catch (MessageLockedException ex) {
			log.warn("Unable to export message {} as it is locked by another user", ex.getMessage());
			return -1;
		}
		try {
			int exportedNummer = 0;
			// TODO: Do we still need to check if messages are in inbox or could we leave this out?
			if (ensureMessagesInInbox(messageList) == false) {
				log.warn("Unable to export message {} as it is not in inbox", messageList);
				return -1;
			}
			for (Message msg : messageList) {
				try {
					log.debug("Exporting message {}", msg.getMessageId());
					// checkLockMessage is false because the ids are already claimed here. A
					// failing message is logged and skipped, so the count includes only successes.
					// These calls stay inside this bean, so they share the caller's transaction.
					exportMessage(msg, locale, false);
					exportedNummer++;
				} catch (Exception ex) {
					log.warn("w-0202 | Unable to export message {}", msg.getMessageId(), ex);
				}
			}
			return exportedNummer;
		} finally {
			unlockMessages(messageList);
		}
	}

	/**
	 * Export messages as Csv files to a directory.
	 * @param messageList messageList
	 * @param locale locale
	 * @return number of exported messages as Csv
	 */
	public int exportCsvMessages(List<Message> messageList, String locale) {
		try {
			ensureMessagesLocked(messageList);
		} catch (MessageLockedException ex) {
			log.warn("w-0202 | Unable to export messages as Csv", ex);
			return -1;
		}
		try {
			int exportedNummer = 0;
			// TODO: Do we still need to check if messages are in inbox or could we leave this out?
			if (ensureMessagesInInbox(messageList) == false) {
				log.warn("Unable to export message {} as it is not in inbox", messageList);
				return -1;
			}
			for (Message msg : messageList) {
				try {
					log.debug("Exporting message {} as Csv", msg.getMessageId());
					// Same per-message loop as exportMessages, calling the private CSV export.
					exportCsvMessage(msg, locale);
					exportedNummer++;
				} catch (Exception ex) {
					log.warn("w-0202 | Unable to export message {} as Csv", msg.getMessageId(), ex);
				}
			}
			return exportedNummer;
		} finally {
			unlockMessages(messageList);
		}
	}


	/**
	 * Mark messages as read or unread.
	 * @param messageList messageList
	 * @param setRead true to mark as read, false to mark as unread
	 * @return number of messages that could be processed
	 */
	public int markRead(List<Message> messageList, boolean setRead) {
		// Counts only messages whose update did not throw; a message missing from the database is
		// logged and skipped.
		int i = 0;
		for (Message msg : messageList) {
			try {
				markRead(msg, setRead);
				i++;
			} catch (Exception ex) { // NOSONAR
				log.warn("w-0203 | can't change message {} status,probably was deleted by other users", msg.getId());
			}
		}
		return i;
	}

	public void markRead(Message msg, boolean setRead) throws IOException {
		// A null read flag on the given instance is first set to false, so it counts as unread.
		// The database is touched only when the flag differs from setRead; for example, null with
		// setRead=false does nothing more.
		if (msg.getMessageRead() == null) {
			msg.setMessageRead(false);
		}
		if (msg.getMessageRead() != setRead) {
			// The change is written to the freshly loaded entity, not the given instance. A
			// missing row raises IOException, which markRead(List) counts as a failure.
			Message msgFromDB = getMessageById(msg.getId());
			if (msgFromDB != null) {
				msgFromDB.setMessageRead(setRead);
				entityManager.persist(msgFromDB);
			} else {
				throw new IOException("Message does not exist in DB");
			}
		}
	}

	public Date getLastMessageChange(Long msgId) {
		// getMessageById returns null for an unknown id, so this needs an id that exists.
		Message msg = getMessageById(msgId);
		return msg.getLastChange();
	}

	/**
	 * Checks if a xml message to display, has a valid foXslt file in the configuration for the given language.
	 * Searches cache for xslt-file key for File existence, to improve performance.
	 * @param currentMessage message
	 * @param user user
	 * @return true,if an xslt exists for the message.
	 */
	public boolean hasFoXsltFile(Message currentMessage, User user) {
		// The cache key holds mandant, language, type and subtype but not the namespace version,
		// so the first message evaluated for a key decides the result for all later ones.
		boolean hasXsltFile = true;
		String sedexId = currentMessage.getMandant().getSedexId();
		String language = user.getDefaultLanguage();
		PdfRenderer.XsltFileKey key = new PdfRenderer.XsltFileKey(sedexId, language, currentMessage.getMessageType(), currentMessage.getSubMessageType());
	
		Boolean cachedHasXsltFile = pdfRenderer.getXsltFilesMap().get(key);
		if (cachedHasXsltFile != null) {
			// CASE 1: return cached value
			return cachedHasXsltFile;
		} else {
			// CASE 2: evaluate, if file exists
			
			if (!currentMessage.getMessageLocation().exists()) {
				// message does not exist anymore, no need to add a new entry to the map
				return false;
			}
			
			// catch IOException to prevent crash, grouped messages or messages from old sedex may throw exceptions when parsing
			try {
				// The root element's namespace URI is used as the version when looking up the FO
				// stylesheet. A MissingFopXsltException gives false, while an IOException leaves
				// the initial true in place.
				Document messageDoc = parseMessageToDocument(currentMessage);
				String version = messageDoc.getRootElement().getNamespaceURI();
				File fopXslt = pdfRenderer.getFopXslt(sedexId, version, language, currentMessage.getMessageType(), currentMessage.getSubMessageType());
				hasXsltFile = fopXslt != null;
			} catch (MissingFopXsltException ex) {
				hasXsltFile = false;
			} catch (IOException e) {
				log.debug("Can't get FoXslt Document: Unable to parse message {}", currentMessage, e);
			} finally {
				// The finally caches the outcome of every path that reaches parsing; only the
				// missing-file case returns without caching.
				pdfRenderer.getXsltFilesMap().put(key, hasXsltFile);
			}
			// new entry to the map
			return hasXsltFile;
		}
	}

	/**
	 * Checks if a xml message to display, has a valid xslt file in the configuration for the given language.
	 * Searches cache for xslt-file key for File existence, to improve performance.
	 * @param currentMessage message
	 * @param user user
	 * @return true,if an xslt exists for the message.
	 */
	public boolean hasCsvXsltFile(Message currentMessage, User user) {
		boolean hasXsltFile = true;
		String sedexId = currentMessage.getMandant().getSedexId();
		String language = user.getDefaultLanguage();
		String messageType = currentMessage.getMessageType();
		String subMessageType = currentMessage.getSubMessageType();
		CsvRenderer.XsltFileKey key = new CsvRenderer.XsltFileKey(sedexId, language, messageType, subMessageType);

		Boolean cachedHasXsltFile = csvRenderer.getXsltFilesMap().get(key);
		if (cachedHasXsltFile != null) {
			// CASE 1: return cached value
			return cachedHasXsltFile;
		} else {
			// CASE 2: evaluate, if file exists
			try {
				// Only messages of type "elm", compared ignoring case, can have a CSV stylesheet;
				// any other type, or an IOException, is cached as false.
				if("elm".equalsIgnoreCase(messageType)) {
					Document messageDoc = parseMessageToDocument(currentMessage);
					String version = messageDoc.getRootElement().getNamespaceURI();
					File csvXslt = csvRenderer.getCsvXslt(sedexId, version, language, messageType, subMessageType);
					hasXsltFile = csvXslt != null;
				}  else {
					hasXsltFile = false;
				}
			} catch (IOException e) {
				hasXsltFile = false;
			} finally {
				csvRenderer.getXsltFilesMap().put(key, hasXsltFile);
			}
			// new entry to the map
			return hasXsltFile;
		}
	}

	/**
	 * Ids claimed by a running print or export batch. The set belongs to this bean, so every
	 * caller in the JVM shares it, and every access synchronizes on the set itself.
	 */
	private final HashSet<Long> lockedMessages = new HashSet<Long>();

	
	/**
	 * Makes sure the message is not processed by any other thread atm.
	 * messages are locked only temporarily
	 * @param messageList messageList
	 * @throws MessageLockedException if at least one of the messages is alredy locked (none of the messages is locked then)
	 */
	private void ensureMessagesLocked(List<Message> messageList) throws MessageLockedException {
		// Turns a failed all-or-nothing claim into MessageLockedException; in that case no id
		// stays claimed.
		boolean success = false;
			success = tryLockMessages(messageList);			
		if (!success) {
			throw new MessageLockedException("Message(s) already processed by someone else");
		}		
	}

	/**
	 * Locks all messages from messagelist (adds them to the locked set) if no message is already locked. 
	 * If no locking was possible (at least one of the messagges bas already be locked) the state will remain unchaned. 
	 * @param messageList messageList
	 * @return true if the messages were locked, false if at least one was already locked
	 */
	private boolean tryLockMessages(List<Message> messageList) {
		synchronized (lockedMessages) {
			
			// Duplicate messages collapse into one id. With {5} held, [3,5] returns false and adds
			// nothing, while [3,4] adds both and returns true.
			Set<Long> ids = messageList.stream()
                    .map(Message::getId)
                    .collect(Collectors.toSet());
	
			boolean anyMessageLocked = ids.stream().anyMatch(id -> lockedMessages.contains(id));
			if (anyMessageLocked) {
				return false;
			}
			
			lockedMessages.addAll(ids);
			
			return true;
		}
	}
	
	/**
	 * Unlocks messages (removes them from the locked list).
	 * @param messageList messageList
	 */
	private void unlockMessages(List<Message> messageList) {		
		synchronized (lockedMessages) {
			// Removes every id of the list, so only the batch that claimed them may call this.
			Set<Long> ids = messageList.stream()
                    .map(Message::getId)
                    .collect(Collectors.toSet());
			lockedMessages.removeAll(ids);
		}
	}
	
	/**
	 * Each message is reloaded through the repository, so the check uses the stored folder rather
	 * than the one on the possibly outdated instance that was passed in.
	 */
	private boolean ensureMessagesInInbox(final List<Message> messageList) {
		// Reload messages to check their current folder
		List<Message> refreshed = messageList.stream()
						.map(m -> messageRepository.findById(m.getId()))
						.toList();
		// allMatch is true for an empty list; one message outside the inbox makes the result
		// false.
		return refreshed.stream().allMatch(this::isMessageInInboxFolder);
	}

	/**
	 * Makes sure the message is not processed by any other user and is currently still in user's inbox folder.
	 * @param messageList List of messages to check.
	 * @throws MessageLockedException if a message is locked or not in the inbox folder
	 */
	@SuppressWarnings("unused")
	private void checkMessagesNotLockedAndInInbox(final List<Message> messageList) throws MessageLockedException {
		// Reload for pessimistic-write and entity manager cache refresh
		if (messageList.stream()
						.peek(m -> entityManager.refresh(m, LockModeType.PESSIMISTIC_WRITE))
						.anyMatch(this::isMessageLockedOrNotInInboxFolder)) {
			throw new MessageLockedException("One or more Messages are currently locked by another user");
		}
  	}

	@SuppressWarnings("unused")
	private void lockMessages(List<Message> messageList) {
		messageList.forEach(message -> {
			message.setLocked(Boolean.TRUE);
			log.debug("Locking message {}", message.getMessageId());
			entityManager.flush();
		});
	}

	private boolean isMessageInInboxFolder(Message m) {
		// Compares the stored folder with the absolute path of the mandant's smclient inbox as an
		// exact string, so a message in a subfolder does not count.
		return m.getFolder().equals(directoryRepository.getSmclientInbox(m.getMandant().getSedexId()).getAbsolutePath());
	}

	private boolean isMessageLockedOrNotInInboxFolder(Message m) {
		return !Objects.equals(m.getFolder(), directoryRepository.getSmclientInbox(m.getMandant().getSedexId()).getAbsolutePath()) || Boolean.TRUE.equals(m.getLocked());
	}

	/**
	 * Adds filter criterias to a query. 
	 * @param sqlQuery sql statement
	 * @param filter filter columns
	 * @param isLikeExpression true for LIKE, false for equals comparison
	 */
	private void addQueryCriteria(final StringBuilder sqlQuery, final Map<String, Object> filter, boolean isLikeExpression) {
		// Filter keys go into the JPQL unchanged as property path and parameter name, so each must
		// be a valid Message property and a valid parameter identifier.
		final Iterator<String> keys = filter.keySet().iterator();
		while (keys.hasNext()) {
			final String filterColumn = keys.next();
			sqlQuery.append(" AND message.").append(filterColumn);
			sqlQuery.append(isLikeExpression ? " LIKE :" : " = :").append(filterColumn);
		}
	}
	
	private void setQueryParams(final Query querySelect, final Map<String, Object> filter, boolean isLikeExpression) {
		// Binds by key. LIKE values are turned into strings and wrapped as "%v%"; equals values
		// keep their own type.
		filter.forEach((k, v) -> querySelect.setParameter(k, isLikeExpression ? "%" + v + "%" : v));
	}
	
	private String filenameFromSubject(String subject) {
		// Each whitespace character (spaces, tabs, line breaks, form feed, vertical whitespace)
		// becomes one "_"; other characters are left for cleanFilename.
		return subject.replaceAll("[\\f\\n\\r\\t\\v\\s]", REPLACEMENT_CHAR);
	}
	
	/**
	 * Replaces separators and characters not allowed in file names.
	 * @param fileName file name to clean
	 * @return cleaned file name
	 */
	private String cleanFilename(String fileName) {
		// Example where the separator is "/" and the path separator ":": "a/b:c" normalizes
		// unchanged, becomes "a-b:c", then "a-b_c". Any characters still in the forbidden set then
		// turn into "-".
		fileName = FilenameUtils.normalize(fileName);
		fileName = fileName.replace(File.separator, "-");
		fileName = fileName.replace(File.pathSeparator, "_");
		fileName = fileName.replaceAll("[:*?\\\"<>|/;]", "-");
		return fileName;						
	}
	
	/**
	 * Checks file name validity by attempting to write a file. Avoid using if possible.
	 * This should be the LAST ressort for seeing.
	 * 
	 * @param aFileName filename to be checked
	 * @return true if filename was a valid filename
	 */
	private boolean isValidFileName(final String aFileName) {
		// Checks by trial: the name is created as a real file in a fresh temp directory, which is
		// deleted afterwards. If the file system rejects the name or the file cannot be created,
		// the result is false.
		boolean isValid = true;
		File tempDir = null;
		try {
			tempDir = ZipTool.createTempDir("chk");
			final File aFile = new File(tempDir, aFileName);
			if (!aFile.createNewFile()) {
				isValid = false;
			}
		} catch (IOException e) {
			isValid = false;
		} finally {
			FileUtils.deleteQuietly(tempDir);
		}		
		return isValid;
		
	}

	private Document parseMessageToDocument(Message currentMessage) throws IOException {
		File messageLocation = currentMessage.getMessageLocation();
		Document messageDoc;
		// Zip messages of type "elm" (exact case) go to the ELM parser, other zips are parsed from
		// their MESSAGE_XML_NAME entry, and plain files are parsed whole.
		if (ZipTool.isZipFile(messageLocation)) {
			if ("elm".equals(currentMessage.getMessageType())) {
				messageDoc = ElmMessageProducer.parseMessageFromZipFile(messageLocation, true);
			} else {
				messageDoc = MessageParser.parseMessageFromZipFile(messageLocation, StatusCode.MessageType.MESSAGE_XML_NAME);
			}
		} else {					
			messageDoc = MessageParser.parseMessage(messageLocation);
		}
		return messageDoc;
	}


	public List<Message> selectMessagesByMailbox2(String sedexid, String absolutePath) {
		// Matches the folder path exactly and skips the read and priority filters that
		// getNumberOfMessages applies to inbox views.
		String sql = "SELECT message FROM Message message WHERE message.mandant.sedexId = :sedexId and message.folder = :folder";
		
		var query = entityManager.createQuery(sql, Message.class)
			.setParameter("sedexId", sedexid)
			.setParameter("folder", absolutePath);
		return query.getResultList();
	}
}
