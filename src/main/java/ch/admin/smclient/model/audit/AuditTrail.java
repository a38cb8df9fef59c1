package ch.admin.smclient.model.audit;

import ch.admin.smclient.bpm.ProcessState;
import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.MessageRepository;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * This class is used to catch the different states of the process and represent them
 * in the database based on the messages that will be processed.
 *
 */
@Name("auditTrail")
public class AuditTrail implements ActionHandler {

	static Log log = Logging.getLog(AuditTrail.class);

	public void execute(ExecutionContext executionContext) throws Exception {
		update(executionContext);
	}

	/**
	 *  This method takes an executionContext to remember the state of the ProcessState.
	 *  It creates an audit trail entry which is then added to the session and to the
	 *  Message Object.
	 *
	 *  @param executionContext context of the jbpm process
	 *
	 * @throws IOException
	 */
	public void update(ExecutionContext executionContext) throws IOException {
		// The node description must equal a MessageState constant name exactly; a blank or
		// unmatched value is recorded as UNKNOWN_ACTION rather than failing the transition.
		String state = executionContext.getNode().getDescription();
		String recipientId = (String) executionContext.getVariable("recipientId");
		ProcessState processState = (ProcessState) executionContext.getVariable("processState");

		Message.MessageState messageState;
		if (StringUtils.isBlank(state)) {
			messageState = Message.MessageState.UNKNOWN_ACTION;
		} else {
			try {
				messageState = Message.MessageState.valueOf(state);
			} catch (IllegalArgumentException e) {
				log.debug("{0} gives exception: {1}", state, e.getMessage());
				messageState = Message.MessageState.UNKNOWN_ACTION;
			}
		}

		boolean needToUpdateState = false;

		// A blank recipient means every message of the process gets the same state and error text.
		// The returned messages are not put back into the process state.
		if (StringUtils.isBlank(recipientId)) {
			Map<String, Message> messages = processState.getMessages();
			for (Message message : messages.values()) {
				persistMessage(message, messageState, processState.getErrorText(), executionContext);
			}
		} else {
			Message message = processState.getMessage(recipientId);

			// An unknown recipient records nothing.
			if (message != null) {
				// A message without an id has not been stored yet; only in that case is the
				// process variable written back below.
				needToUpdateState = message.getId() == null;
				message = persistMessage(message, messageState, processState.getErrorText(), executionContext);
				processState.setMessage(recipientId, message);
			}
		}

		if (needToUpdateState) {
			// set the variable again so that the changed processState is stored
			executionContext.setVariable("processState", processState);
		}
	}

	private static MessageRepository getMessageRepository() {
		return (MessageRepository) Component.getInstance("messageRepository");
	}

	/**
	 * Persists a message that may be detached or only a shell. An audit trail entry is added and the message set to the
	 * specified state.
	 *
	 * @param message
	 * @param messageState
	 * @return the persisted message
	 */
	public static Message persistMessage(Message message, Message.MessageState messageState, String errorText, ExecutionContext executionContext) {
		Audit audit = new Audit(message);
		audit.setError(errorText);
		log.debug("update audit trail for message with id '{0}', messageId '{1}', messageState {2}", message.getId(), message.getMessageId(), messageState);
		MessageRepository messageRepository = getMessageRepository();

		if (message.getId() != null) {
			// keep the parsed document and the invalid inner messages from the given message
			Document parsedMessage = message.getParsedDocument();
			List<String> invalidMessages = message.getInvalidMessages();

			Message msgFromDb = messageRepository.findById(message.getId());
			if (msgFromDb == null) {
				// the message may have been deleted in the meantime
				log.info("Message with id {0}, {1} was not in the database anymore. It will be rewritten.", message.getId(), message.getMessageId());
			} else {
				message = msgFromDb;
			}

			// restore the parsed document and the invalid inner messages
			message.setParsedDocument(parsedMessage);
			if (message.getInvalidMessages() != invalidMessages) {
				message.getInvalidMessages().addAll(invalidMessages);
			}
		}

		message.setMessageState(messageState);
		// Runs after the message is swapped for its database copy and given the new state, so the
		// audit reflects that copy.
		audit.updateAudit(message);

		// Callers outside a jBPM action may pass null; no file details are recorded then.
		if (executionContext != null) {
			String originalFilePath = (String) executionContext.getContextInstance().getVariable("originalFilePath");
			String originalFileName = (String) executionContext.getContextInstance().getVariable("originalFileName");
			// Both variables must be set to be recorded. They are cleared afterwards, so only the
			// first message persisted after they were set gets the old file name and folder; in
			// the all-recipients loop that is the first message iterated.
			if (originalFileName != null && originalFilePath != null) {
				audit.setOldFileName(originalFileName);
				audit.setOldFolder(originalFilePath);
				executionContext.getContextInstance().setVariable("originalFilePath", null);
				executionContext.getContextInstance().setVariable("originalFileName", null);
			}
		}

		message.addAuditTrail(audit);
		message.setLastChange(new Date());

		messageRepository.persist(audit);
		messageRepository.persist(message);

		log.debug("Audit updated for message id '{0}', audit id '{1}'", message.getMessageId(), audit.getId());
		return message;
	}
}
