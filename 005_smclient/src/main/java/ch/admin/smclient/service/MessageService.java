/*
 * Decides whether a message file found for pickup should be processed. It compares the file's
 * message id with the ids stored for the sedexId within the last five days and with the process
 * mappings for that id. MessageHandler supplies the id, either from the message itself or from its
 * envelope file. For processes listed in processesAcceptSameMessageId, existing mappings are
 * removed so that the same id can run again.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.ProcessMapping;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MessageService {
	private static final Logger log = LoggerFactory.getLogger(MessageService.class);

	private final MessageHandler messageHandler;
	private final MessageRepository messageRepository;
	private final ProcessMappingRepository processMappingRepository;
	/**
	 * Holds only the ELM send process name; for this process a repeated message id is allowed.
	 */
	private final List<String> processesAcceptSameMessageId = Arrays.asList(DomainParameters.ELM.getSendProcessName());

	public MessageService(final MessageHandler messageHandler, final MessageRepository messageRepository, final ProcessMappingRepository processMappingRepository) {
		this.messageHandler = messageHandler;
		this.messageRepository = messageRepository;
		this.processMappingRepository = processMappingRepository;
	}

	/**
	 * Checks if the pickup message should be processed based on whether the message id exists in both the messages table and the process_mapping table.
	 * If the message exists in both tables it means it is already in process and therefore does not need to be picked up again.
	 *
	 * @param message     message file to be processed
	 * @param sedexId     the id of sedex
	 * @param processName the name of the process
	 * @return true if message should be processed, false otherwise
	 */
	@Transactional
	public boolean shouldPickupMessage(File message, String sedexId, String processName) {
		Calendar cal = Calendar.getInstance();
		// Example: if now is the tenth of a month at noon, the cutoff is the fifth at noon, and
		// only ids from that window are compared.
		cal.add(Calendar.DAY_OF_YEAR, -5);
		Date daysBack = cal.getTime();

		List<String> messageIds = messageRepository.getMessageIdsFromDate(daysBack, sedexId);
		log.debug("messageRepository instance: {}", messageRepository);
		//if the messages table does not contain a single recent message, we are good to pick them up
		if (messageIds.isEmpty()) {
			// With no recent ids there is nothing to compare against, so the file is not parsed
			// and only its existence decides.
			return checkMessageExists(message);
		}

		Message messageObject = messageHandler.parseMessage(message, processName);
		// When the file cannot be read as a message, the envelope file is tried; if that fails
		// too, the message is not picked up.
		if (messageObject == null) {
			File envelopeFileLocation = MessageHandler.createEnvelopeFileLocation(message);
			try {
				messageObject = messageHandler.parseEnvelope(envelopeFileLocation);
			} catch (IOException e) {
				log.warn("i-0116 | could not parse the envelope file {}", envelopeFileLocation);
				return false;
			}
		}

		String id = messageObject.getMessageId();
		boolean existsInProcess = false;
		// Process mappings are consulted only when the id is among the recent ids and the file
		// exists.
		if (messageIds.contains(id) && checkMessageExists(message)) {
			existsInProcess = checkMessageExistsInProcess(id, sedexId, processName);
		}
		return checkMessageExists(message) && !existsInProcess;
	}

	private boolean checkMessageExists(File message) {
		// A null file counts as existing.
		return message == null || message.exists();
	}

	private boolean checkMessageExistsInProcess(String messageId, String sedexId, String processName) {
		List<ProcessMapping> mappings = processMappingRepository.findMessageInProcess(messageId, sedexId, processName);

		//Some processes accept the same message id as they are not expecting a receipt
		//if there is a previous mapping associated to the message, we remove it and return false as a signal for an allowed reprocessing of that message id in the same sedexId and process name
		if (processesAcceptSameMessageId.contains(processName)) {
			// Matching mappings are removed by their bpmn process id. The method then returns
			// false even if none matched, so these processes never block a repeated id.
			for (ProcessMapping processMapping : mappings) {
				if (processMapping.getProcessName().equals(processName)) {
					processMappingRepository.removeProcess(processMapping.getBpmnProcessId());
				}
			}
			return false;
		}

		// Any mapping for the id, sedexId and process blocks the pickup.
		return mappings.size() > 0;
	}
}
