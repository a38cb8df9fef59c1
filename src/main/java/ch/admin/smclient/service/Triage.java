/*
 * Moves a message into the folder named by its triage rule, and decides whether an incoming file
 * should be picked up by the adapter. executeTriage gets the rule from RuleAccessor; if the rule's
 * folder does not exist, it falls back to the default rule's folder and then to folders from
 * DirectoryRepository. shouldPickupMessage either accepts everything when a default ADAPTER rule
 * exists, or parses the envelope and compares recipient ids and message type with the ADAPTER
 * rules that have criteria. Failed moves are logged and the message's folder is restored rather
 * than the error being propagated.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Rule;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.util.DebugUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.Element;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Name("triage")
@AutoCreate
public class Triage {

	private static final Logger log = LoggerFactory.getLogger(Triage.class);
	/**
	 * Recipient ids come from an envelope; for a receipt, the sender id is used instead.
	 */
	private static final String RECIPIENT_IDS_XPATH = "//ns:envelope/ns:recipientId | //ns:receipt/ns:senderId";
	private static final String MESSAGE_TYPE_XPATH = "//ns:envelope/ns:messageType | //ns:receipt/ns:messageType";

	@In
	private RuleAccessor ruleAccessor;
	@In
	private FileRepository fileRepository;
	@In
	private MailboxService mailboxService;
	@In
	private DirectoryRepository directoryRepository;

	/**
	 * Exceptions from ruleAccessor.findRule propagate to the caller.
	 */
	public void executeTriage(Message message, Usecase usecase) throws IOException {
		Rule rule = ruleAccessor.findRule(message, usecase);
		File newLocation = new File(rule.getDestinationFolder());

		log.info("i-0135 | executing rule {} for message {}", rule, message.getMessageId());

		DebugUtils.printTrxStatus(log, "Before relocate");
		// Only the rule's own folder is checked for existence; the fallback folder is used without
		// that check.
		if (newLocation.exists()) {
			log.info("The new loaction exists, relocate message to: {}", newLocation);
			relocateMessage(message, newLocation);
			DebugUtils.printTrxStatus(log, "After relocate");
		} else {
			log.warn("w-0209 | Unable to move message {} to {}, because target directory doesn't exist. Fallback to default rule.",
					message.getMessageId(),
					newLocation);

			String sedexId = message.getMandant().getSedexId();
			File defaultLocation = ruleAccessor
					.findDefaultRule(sedexId, usecase)
					.map(r -> new File(r.getDestinationFolder()))
					.orElseGet(() -> getFolderFromFileRepository(usecase, sedexId));

			relocateMessage(message, defaultLocation);

			log.warn("w-0209 | Unable to move message {} to {}, cause {} doesn't exist. Message has been moved to default folder {}",
					message.getMessageId(),
					newLocation,
					newLocation,
					defaultLocation);
		}
	}

	/**
	 * Only SEND, RECEIVE and FAILED map to a folder; any other usecase, such as ADAPTER, ends in
	 * IllegalArgumentException.
	 */
	private File getFolderFromFileRepository(Usecase usecase, String sedexId) {

		log.warn("w-0209 | Unable to move message. "
				+ "No default rule defined in rules.xml for {} of mandant {}. "
				+ "Folder from message-handler.properties will be used", usecase, sedexId);

		switch (usecase) {
			case SEND:
				return directoryRepository.getDirectoryLocation(sedexId, MailboxFolder.SENT.getLocationKey());
			case RECEIVE:
				return directoryRepository.getSmclientInbox(sedexId);
			case FAILED:
				return directoryRepository.getSmclientFailed(sedexId);
		}

		throw new IllegalArgumentException(usecase + " is not a valid usecase for executeTriage");
	}

	/**
	 * Whether the file (an envelope, or a receipt) is to be picked up: the status is OK.
	 */
	public boolean shouldPickupMessage(String sedexId, File message) {
		return getPickupStatus(sedexId, message) == Status.OK;
	}

	public Status getPickupStatus(String sedexId, File message) {

		// With a default ADAPTER rule every message is picked up; only a missing envelope may hold it back
		if (ruleAccessor.findDefaultRule(sedexId, Usecase.ADAPTER).isPresent()) {
			// The envelope is checked only when the mandant is configured to wait for it.
			if (fileRepository.isShouldWaitForEnvelope(sedexId)) {
				boolean envlIsPresent = message.exists();
				if (!envlIsPresent) {
					log.info("Envelope {} does not exist. Message will be ignored", message);
					return Status.ENVL_MISSING;
				}
			}
			return Status.OK;
		} else {
			// Without a default rule, a missing envelope always gives ENVL_MISSING, whatever the
			// wait setting.
			if (!message.exists()) {
				return Status.ENVL_MISSING;
			}

			try {
				Document parsedMessage = MessageParser.parseMessage(message);
				// Ids are normalised through MessageHandler.handleParticipantId, so rule recipient
				// ids are compared with the normalised form.
				List<String> recipientIds = MessageParser
						.findNodes(parsedMessage, RECIPIENT_IDS_XPATH)
						.stream()
						.map(Element::getText)
						.map(MessageHandler::handleParticipantId)
						.collect(Collectors.toList());
				// Only the first matching messageType node is used.
				String typeValue = MessageParser
						.findNode(parsedMessage, MESSAGE_TYPE_XPATH)
						.getText();

				// Messages for the sedex participant "0-sedex-0" are always picked up
				if (recipientIds.contains("0-sedex-0")) {
					return okIfExists(message);
				}

				List<Rule> rulesWithCriteria = ruleAccessor.findAdapterRulesWithCriteria(sedexId);
				// Three cases accept a file: recipient and type both match; the recipient matches
				// and the rule has no type; or the type matches and the rule has no recipient. For
				// example, rule (recipient "R", type null) accepts any type sent to "R". A rule
				// with neither field set accepts nothing, and the first accepting rule wins.
				for (Rule rule : rulesWithCriteria) {
					if (recipientIds.contains(rule.getCriteria().getRecipientId()) && typeValue.equals(rule.getCriteria().getMessageType())) {
						return okIfExists(message);
					}

					if (recipientIds.contains(rule.getCriteria().getRecipientId()) && rule.getCriteria().getMessageType() == null) {
						return okIfExists(message);
					}

					if (typeValue.equals(rule.getCriteria().getMessageType()) && rule.getCriteria().getRecipientId() == null) {
						return okIfExists(message);
					}
				}

				return Status.IGNORED;
			} catch (IOException e) {
				log.info("i-0115 | could not parse message {} so we could not determine rule leaving it ({})", message, e.getMessage());
				return okIfExists(message);
			}
		}
	}

	/**
	 * The file is checked again at the moment of the decision, so a file that has disappeared
	 * yields IGNORED instead of OK.
	 */
	private Status okIfExists(File message) {
		return message.exists() ? Status.OK : Status.IGNORED;
	}

	public enum Status {
		OK,
		ENVL_MISSING,
		IGNORED
	}

	/**
	 * Any exception from the move is logged and not rethrown, and the Message is given back the
	 * folder it had before the attempt.
	 */
	private void relocateMessage(final Message message, File newLocation) {
		String originalFolder = message.getFolder();
		try {
			mailboxService.relocateMessage(message, newLocation, null, Message.MessageState.TRIAGE);
		} catch (Exception e) {
			log.warn("w-0209 | Unable to move message {}, cause {}", message.getMessageId(), e.getMessage());
			message.setFolder(originalFolder);
		}
	}
}
