/*
 * Rolls a message back out of a running process: it gives the file a fresh "retry_" name and moves
 * it, within one transactional file session, into either an adapter inbox (receiving) or an
 * smclient outbox (sending), then deletes the temporary folder that held it. For messages that ran
 * out of retries, it removes the statistics entry, writes an error XML and moves the message to
 * the failed mailbox folder. For receiving processes it also rebuilds the envelope. It then
 * removes the process mapping and process in one database transaction. Failed inbox and outbox
 * moves are only logged, while moveOverTriedMessageToFailed passes its exceptions on to the
 * caller.
 */
package ch.admin.smclient.rollback;

import ch.admin.smclient.bpm.util.ProcessCleanerHelper;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.ProcessMapping;
import ch.admin.smclient.model.retry.FileProcessingStats;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageParserFactory;
import ch.admin.smclient.service.MessageProducer;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.ProcessMappingRepository;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.service.retry.FileProcessingStatsService;
import ch.admin.smclient.util.file.DeleteDirectory;
import ch.admin.smclient.util.file.FileOperation;
import ch.admin.smclient.util.file.MoveToDirectory;
import ch.admin.smclient.util.file.TransactionalFileResource;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.core.Events;
import org.jboss.seam.log.Log;
import org.jboss.seam.util.Work;
import org.xadisk.bridge.proxies.interfaces.Session;
import org.xadisk.filesystem.exceptions.FileAlreadyExistsException;
import org.xadisk.filesystem.exceptions.FileNotExistsException;
import org.xadisk.filesystem.exceptions.FileUnderUseException;
import org.xadisk.filesystem.exceptions.InsufficientPermissionOnFileException;
import org.xadisk.filesystem.exceptions.LockingFailedException;
import org.xadisk.filesystem.exceptions.NoTransactionAssociatedException;

/**
 * Class with common WorkInTransaction to move a message back to smclient/outbox or adapter/inbox in a JTA transaction.
 */
@AutoCreate
@Name("messageRollback")
public class MessageRollback {

	/**
	 * Raised through Seam Events before a rename, so that any cache listening for it drops the old
	 * file path.
	 */
	private static final String REMOVE_FROM_ALL_CACHE_EVENT = "ch.admin.smclient.CacheManager.removeFileFromAllCache";

	@Logger
	private Log log;

	@In
	private MessageHandler messageHandler;
	@In
	private DirectoryRepository directoryRepository;
	@In
	private MessageRepository messageRepository;
	@In
	private TransactionalFileResource transactionalFileResource;
	@In
	private MailboxService mailboxService;
	@In
	private FileProcessingStatsService fileProcessingStatsService;
	@In
	private ProcessMappingRepository processMappingRepository;
	@In
	private ProcessCleanerHelper processCleanerHelper;

	/**
	 * Moves a message from the given location to the appropriate adapter inbox for further processing by the Sedex adapter.
	 *
	 * Note: if this fails, the error is only logged and the message has to be handled manually.
	 */
	public void moveToAdapterInbox(Message message, final String sedexId, String processName, Domain domain) {
		// Resolves the inbox for the sedex id and domain, then delegates to the File-based
		// overload.
		final File adapterInbox = directoryRepository.getAdapterInbox(sedexId, domain);
		moveToAdapterInbox(message, processName, adapterInbox);
	}

	/**
	 * Moves a message from the given location to the appropriate adapter inbox for further processing by the Sedex adapter.
	 *
	 * Note: if this fails, the error is only logged and the message has to be handled manually.
	 */
	public void moveToAdapterInbox(Message message, String processName, File destination) {
		final File messageLocation = message.getMessageLocation();
		log.info("Message [{0}] is receiving process '{1}'. Moving back to adapter inbox {2}",
			new Object[]{messageLocation.getAbsolutePath(), processName, destination.getAbsolutePath()});

		try {
			// The rename and the move use the same session passed to executeInTransaction, so the
			// new name is applied only as part of that move.
			transactionalFileResource.executeInTransaction(new FileOperation() {
				@Override
				public void execute(Session session) throws Exception {
					File newMessageLocation = renameMessage(session, message);
					new MoveToDirectory(newMessageLocation, destination).execute(session);
				}
			});
			// For a receiving message the temporary directory is the message folder itself, while
			// moveToOutbox deletes that folder's parent. This step runs only when the move
			// returned normally, because an exception jumps straight to the catch.
			File containingTmpDirectory = new File(message.getFolder());
			deleteTmpDir(containingTmpDirectory);
			// The folder is updated only after a successful move, so after a failure it still
			// points at the old location.
			message.setFolder(destination.getAbsolutePath());
		} catch (Exception e) {
			log.error("Failed while moving '{0}' to '{1}'", e, new Object[]{
				messageLocation.getAbsolutePath(), destination.getAbsolutePath()});
		}
	}

	/**
	 * Deletes the directory only if its absolute path starts with the JVM temp directory path. Any
	 * other path is logged as a warning and left in place.
	 */
	protected void deleteTmpDir(final File containingTmpDirectory) {
		if(!StringUtils.startsWith(containingTmpDirectory.getAbsolutePath(), FileUtils.getTempDirectory().getAbsolutePath())) {
			log.warn("tries to delete {0}, please delete the corresponding process or clean up JBPM_JOB table.", containingTmpDirectory);
			return; // safe guard
		}
		// Deletion runs in its own file transaction, separate from the move that came before it.
		transactionalFileResource.executeInTransaction(new FileOperation() {
			@Override
			public void execute(Session session) throws Exception {
				new DeleteDirectory(containingTmpDirectory).execute(session);
			}
		});
	}

	/**
	 * Writes a new envelope file next to the message, fills it from the parsed message plus fresh
	 * parameters, sets it on the message and persists it. Any exception is logged and reported as
	 * false instead of being thrown.
	 */
	public boolean recreateEnvelope(Message message, String processName) {
		MessageProducer messageProducer = MessageParserFactory.getInstance(processName);
		File messageLocation = message.getMessageLocation();
		try {
			File envlFile = MessageHandler.createEnvelopeFileLocation(messageLocation);
			// Uses the parsed document already held by the message when present, otherwise parses
			// the file again.
			Document parsedMessage = resolveParsedMessage(message, messageProducer);
			messageHandler.createEnvelopeFile(envlFile, parsedMessage, getEnvelopeParams(message));
			message.setEnvelope(envlFile);
			messageRepository.persist(message);
			return true;
		} catch (Exception e) {
			log.error("Unable to recreate the envelope for {0}", e, message);
			return false;
		}
	}

	/**
	 * Moves a message from the given location into the smclient outbox for retransmission.
	 *
	 * Note: if this fails, the error is only logged and the message has to be handled manually.
	 */
	public void moveToOutbox(Message message, final String sedexId, String processName, Domain domain) {
		final File smclientOutbox = directoryRepository.getSmclientOutbox(sedexId, domain);
		moveToOutbox(message, processName, smclientOutbox);
	}

	/**
	 * Moves a message from the given location into the smclient outbox for retransmission.
	 *
	 * Note: if this fails, the error is only logged and the message has to be handled manually.
	 */
	public void moveToOutbox(Message message, String processName, File destination) {
		final File messageLocation = message.getMessageLocation();
		log.info("Message [{0}] is sending process '{1}'. Moving back to outbox {2}",
			new Object[]{messageLocation.getAbsolutePath(), processName, destination.getAbsolutePath()});

		try {
			transactionalFileResource.executeInTransaction(new FileOperation() {
				@Override
				public void execute(Session session) throws Exception {
					File newMessageLocation = renameMessage(session, message);
					new MoveToDirectory(newMessageLocation, destination).execute(session);
				}
			});
			// For a sending message the temporary directory is the parent of the message folder,
			// not the folder itself.
			File containingTmpDirectory = new File(message.getFolder()).getParentFile();
			deleteTmpDir(containingTmpDirectory);
		} catch (Exception e) {
			log.error("Failed while moving '{0}' to '{1}'", e, new Object[]{
				messageLocation.getAbsolutePath(), destination.getAbsolutePath()});
		}
	}

	/**
	 * True when the process name equals, ignoring case, the send process name of the
	 * DomainParameters that valueOfProcessName resolves from that same name.
	 */
	public boolean isSendingProcess(String processName) {
		DomainParameters domainParameters = DomainParameters.valueOfProcessName(processName);
		return domainParameters.getSendProcessName().equalsIgnoreCase(processName);
	}

	public void moveOverTriedMessageToFailed(Message message, File messageLocation,
												FileProcessingStats.ProcessType type, ProcessMapping processMapping) throws Exception {
		String processName = processMapping.getProcessName();
		// The statistics row is removed before anything else, so that step has already happened
		// even if a later step throws.
		fileProcessingStatsService.deleteOverTriedMessage(messageLocation, type); // delete from stats table
		log.debug("Message [{0}] has been deleted from the statistics table", message);
		String errorText = "";
		messageHandler.createErrorXml(message, StatusCode.FAILED_AFTER_MAX_RETRIES, errorText);
		if (this.isSendingProcess(processName)) {
			log.info("Message {0} is in the sending process. Moving to failed.", message);
			// The temporary directory is taken from the folder the message had before moveMessage
			// is called.
			File containingTmpDirectory = new File(message.getFolder()).getParentFile();
			mailboxService.moveMessage(message, MailboxFolder.FAILED, Message.MessageState.MOVED_TO_FAILED_AFTER_MAX_RETRIES);
			deleteTmpDir(containingTmpDirectory);
		} else {
			log.info("Message {0} is in the receiving process. Moving to failed and recreating the envelope.", message);
			File containingTmpDirectory = new File(message.getFolder());
			mailboxService.moveMessage(message, MailboxFolder.FAILED, Message.MessageState.MOVED_TO_FAILED_AFTER_MAX_RETRIES);
			// Only the receiving path rebuilds the envelope, and its false result is ignored here.
			recreateEnvelope(message, processName);
			deleteTmpDir(containingTmpDirectory);
		}
		// Passing null skips removal of the Message entity, so only the process mapping and the
		// process are removed.
		removeMessageAndProcess(null, processMapping); //process will no longer run.
	}

	/**
	 * Runs every removal in one Work transaction. A non-null message is loaded again by id and
	 * then removed. The mapping and the process are removed by the process id in both cases.
	 */
	public void removeMessageAndProcess(final Message message, final ProcessMapping processMapping) throws Exception {
		new Work<Void>() {
			@Override
			protected Void work() throws Exception {
				if (message != null) {
					// The entity is looked up by id rather than removing the passed instance
					// directly.
					messageRepository.remove(messageRepository.findById(message.getId()));
				}
				processMappingRepository.removeProcess(processMapping.getProcessId());
				processCleanerHelper.removeProcess(processMapping.getProcessId());
				return null;
			}
		}.workInTransaction();
	}

	/**
	 * The message location depends on the file name, so reading it before and after changeFileName
	 * gives the old and new paths. The cache entry for the old path is dropped before the file is
	 * moved inside the session.
	 */
	private File renameMessage(Session session, Message message) throws FileAlreadyExistsException,
			FileNotExistsException, FileUnderUseException, InsufficientPermissionOnFileException,
			LockingFailedException, NoTransactionAssociatedException, InterruptedException {
		File oldMessageLocation = message.getMessageLocation();
		removeFromCache(oldMessageLocation);
		changeFileName(message);
		File newMessageLocation = message.getMessageLocation();
		log.info("Renaming message with id {0} from {1} to {2}.",
			message.getMessageId(), oldMessageLocation, newMessageLocation);
		session.moveFile(oldMessageLocation, newMessageLocation);
		return newMessageLocation;
	}

	/*
	 * Gives the message a new, unique "retry_" file name, keeping the ELM markers of the original name.
	 */
	private void changeFileName(Message message) {
		// Only the extension of the old name is kept. Example: type "elm", subtype "qst", name
		// "a_MIXD_SPLT.xml", id "M1" gives "retry_TaxAtSource_MIXD_SPLT_M1" followed by a UUID and
		// ".xml".
		String extension = FilenameUtils.getExtension(message.getFileName());
		String elmMark = "";
		if ("elm".equals(message.getMessageType())) {
			String separator = "_";
			elmMark = "qst".equals(message.getSubMessageType()) ? "TaxAtSource" + separator : "Tax" + separator;
			// Both markers can be present, and MIXD is always placed before SPLT.
			if (StringUtils.contains(message.getFileName(), "MIXD")) {
				elmMark = elmMark + "MIXD" + separator;
			}
			if (StringUtils.contains(message.getFileName(), "SPLT")) {
				elmMark += "SPLT" + separator;
			}

		}
		// The UUID follows the message id with no separator, and its dashes become underscores, so
		// each retry gets a distinct name.
		message.setFileName("retry_" + elmMark + message.getMessageId()
				+ UUID.randomUUID().toString().replace('-', '_') + "." + extension);
	}

	private void removeFromCache(File file) {
		Events.instance().raiseEvent(REMOVE_FROM_ALL_CACHE_EVENT, new Object[]{file});
	}

	private Map<String, Object> getEnvelopeParams(Message message) {
		Map<String, Object> result = new HashMap<String, Object>();
		// The envelope date is the current time of the rebuild, not the date of the original
		// message.
		result.put("messageDate", new Date());
		result.put("messageId", message.getMessageId());
		return result;
	}

	private Document resolveParsedMessage(Message message, MessageProducer messageProducer) {
		Document parsedMessage = message.getParsedDocument();
		if(parsedMessage == null) {
			try {
				// Only the first value of the parsed map is used. An empty map makes next() throw
				// NoSuchElementException, which recreateEnvelope catches.
				Message firstMessage = messageProducer.parseMessageToSend(message.getMessageLocation()).values().iterator().next();
				parsedMessage = firstMessage.getParsedDocument();
			} catch (IOException e) {
				// The IOException is wrapped as unchecked, so recreateEnvelope logs it and returns
				// false.
				throw new RuntimeException("Unable to resolve parsed message while reverting received process. Affected message " + message, e);
			}
		}
		return parsedMessage;
	}

}
