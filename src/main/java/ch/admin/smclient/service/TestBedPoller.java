/*
 * Runs one testbed cycle per timer tick. Zip messages left in the adapter outbox are validated
 * together with their envelopes, a sedex receipt goes to the adapter receipt folder, and the zip
 * is filed under failed, receipt or outbox. Ordinary messages also produce a protocol receipt and,
 * when marked as testbed test data, a specialist feedback, both copied to the adapter inbox.
 * Client inbox files are forwarded to the adapter inbox, with a copy kept in sent.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.util.TemplateMerger;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.velocity.tools.generic.DateTool;
import org.dom4j.Node;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalDuration;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.log.Log;

/**
 * <i>Poll</i> the adapter outbox for sent messages to validate and the
 * inbox for files to forward to the adapter inbox.
 * 
 */
@Name("testBedPoller")
@AutoCreate
public class TestBedPoller {

    @Logger
    Log log;

    @In
    BoxLocationFinder boxLocationFinder;

    @In
    MessageValidator messageValidator;
    
    @In
    MessageHandler messageHandler;
    
    @In
    private QuartzTriggerHandle timer;
    
    /**
     * Supplies the numeric prefix that moveMessage puts on each filed message name.
     */
    private Random random = new Random();
    
    /**
     * Seam's Quartz dispatcher runs this first at start and then every interval milliseconds; each
     * run handles the outbox before the inbox and returns the injected timer handle.
     */
    @Asynchronous
    public QuartzTriggerHandle update(@Expiration Date start ,
        @IntervalDuration Long interval)
        throws Exception {
        File outbox = boxLocationFinder.getAdapterOutboxLocation();
        log.debug("Testbed: checking for files to send in {0}",  outbox);
        // A missing box folder (listFiles gives null) holds nothing to handle.
        File[] sendFiles = outbox.listFiles();
        handleFile(sendFiles);
        
        File inbox = boxLocationFinder.getSMClientInbox();
        log.debug("Testbed: checking for incoming files in {0}",  inbox.getAbsolutePath());
        File destination = boxLocationFinder.getAdapterInboxLocation();
        File sentDestination = boxLocationFinder.getSMClientSent();
        // Each inbox file is copied into sent before it is moved out, so the sent copy exists even
        // if the move fails; the move passes false for createDestDir, so the adapter inbox must
        // already exist.
        for (File f : ArrayUtils.nullToEmpty(inbox.listFiles(), File[].class)) {
        	log.info("Testbed: move file to send from {0} to {1}", inbox, destination);
                FileUtils.copyFileToDirectory(f, sentDestination, false);
        	FileUtils.moveFileToDirectory(f, destination, false);
        }

        return timer;
    }


	/**
	 * Skips null or empty listings and passes on only names ending in "zip", such as "a.zip" but
	 * also "foozip"; other files stay in the outbox.
	 */
	private void handleFile(File[] sendFiles) throws IOException, Exception {
		if (sendFiles != null && sendFiles.length > 0) {
        	for (int i = 0; i < sendFiles.length; i++) {
        		File sendFile = sendFiles[i];
        		log.debug("Testbed: found message that has been send {0}", sendFile.getAbsolutePath());
        		if (sendFile.getName().endsWith("zip")) {
        			handleFile(sendFile);
        		}
        	}
        }
	}


	/**
	 * The status is computed once for the whole zip, and each parsed message then sets dest, so
	 * the last message decides where the zip goes. An empty parse result makes next() throw before
	 * anything moves. The finally block deletes the zip and envelope in every case, so a failed
	 * zip is discarded, not retried.
	 */
	private void handleFile(File sendFile) throws IOException, Exception {
		log.info("Testbed: proceed file {0}", sendFile.getAbsolutePath());
		File envelope = MessageHandler.createEnvelopeFileLocation(sendFile);
		File dest = null;
		try {
		Map<String, Message> result = messageHandler.parseMessageToSend(sendFile);
		String messageId = result.values().iterator().next().getMessageId();
		String statusMessage = "Testbed: the message with messageId " + messageId;
		StatusCode status =  validateMessage(statusMessage, sendFile, envelope);
		File receiptFolder = boxLocationFinder.getAdapterReceiptLocation();
		for (Message message : result.values()) {
			File destination;
			log.debug("Testbed: status of message: " + status);
			switch (status) {
			// No envelope: no receipt is written and the zip goes to the failed folder.
			case TESTBED_NO_ENVELOPE:
				dest = boxLocationFinder.getSMClientFailed();
				
				break;
			case TESTBED_INVALID_SEDEX_ENVELOPE:
				// This negative receipt is built from the message itself, not the envelope; the
				// template gets negative=true for this status only.
				File sedexNegReceipt = createSedexReceipt(message, status, message.getRecipientId());
				File destinationNeg = new File(receiptFolder, sedexNegReceipt.getName());
				log.info("Testbed: writing  {0} for messageId {1} in receipt folder {2}", 
						sedexNegReceipt, 
						message.getMessageId(),
						destinationNeg);
				FileUtils.copyFile(sedexNegReceipt, destinationNeg);
				sedexNegReceipt.delete();
				dest = boxLocationFinder.getSMClientFailed();
				break;
			default:
				// Covers NO_ERROR and every message-level error; the receipt data comes from the
				// parsed envelope.
				Message sedexEnvlope = messageHandler.parseEnvelope(envelope);
				File sedexReceipt = createSedexReceipt(sedexEnvlope, status, message.getRecipientId());
				destination = new File(receiptFolder, sedexReceipt.getName());
				log.info("Testbed: writing  {0} for messageId {1} in receipt folder {2}",
						sedexReceipt, 
						message.getMessageId(),
						destination);
				FileUtils.copyFile(sedexReceipt, destination);
				sedexReceipt.delete();
				// Actions containing an 8 or 9 count as receipts and get no protocol receipt or
				// feedback; a null action matches neither.
				if (StringUtils.containsAny(message.getAction(), new char[] {'8','9'})) {
					log.info("Testbed: received message is receipt for message with messageId {0}",
							message.getReferenceMessageId());
					dest = boxLocationFinder.getSMClientReceipt();
				} else {
					writeProtocolReceipt(message, status);
					createSpecialistFeedback(message, status);
					dest = boxLocationFinder.getSMClientOutbox();
				}
			}
		
		}
		moveMessage(sendFile, messageId, dest);
		log.info("Testbed: process for message with messageid {0} ended", messageId);
		} finally {
			sendFile.delete();
			envelope.delete();
			log.info("Testbed: process cleaned up");
		}
	}


	/**
	 * nextInt(10000) gives 0 to 9999, so 4711 and msg.zip yield 4711msg.zip; moveFile throws if
	 * that name already exists in baseDir.
	 */
	private void moveMessage(File sendFile, String messageId, File baseDir)
			throws IOException {
		File destFile = new File(baseDir, String.valueOf(random.nextInt(10000))
				+ sendFile.getName());
		log.info("Testbed: move message with messageId {0} from {1} to {2}",
				messageId,
				sendFile, 
				destFile);
		FileUtils.moveFile(sendFile, destFile);
	}


	private void writeProtocolReceipt(Message message, StatusCode status)
			throws Exception {
		// forceDelete removes the temp folder even when building or copying the receipt fails.
		File tempDir = ZipTool.createTempDir("message");
		try {
		MessageHandler.ProtocolReceipt protocolReceipt = messageHandler.createProtocolReceipt(tempDir, message, status, message.getRecipientId());
		moveMessageToAdaptorOutbox(protocolReceipt, "protocol receipt");
		} finally {
			FileUtils.forceDelete(tempDir);
		}
	}


	private void writeSpecialistFeedBack(Message message, String errorText)
			throws Exception {
		File tempDir = ZipTool.createTempDir("message");
		try {
		MessageHandler.ProtocolReceipt protocolReceipt = messageHandler.createReceipt(message, message.getRecipientId(), errorText);
		moveMessageToAdaptorOutbox(protocolReceipt, "specialist feedback");
		} finally {
			FileUtils.forceDelete(tempDir);
		}
	}


	/**
	 * Feedback is produced only for NO_ERROR messages whose document has a testData element with
	 * name testbed and value 1; the text comes from testbed.errortext, with a fixed fallback when
	 * unset.
	 */
	private void createSpecialistFeedback(Message message, StatusCode status)
			throws Exception, IOException {
		if (status == StatusCode.NO_ERROR) {
			Node node = MessageParser.findNode(message.getParsedDocument(),
	                "//ns:testData[@name = 'testbed' and @value='1']");
			if (node != null) {
				log.info("Testbed: message with messageId {0} contains 'name=testdata value=1'; specialist feedback message will be produced",
						message.getMessageId());
				Properties properties = boxLocationFinder.getDirectoryRepository().getLocations(BoxLocationFinder.TESTBED_SEDEX_ID);
				String errorText = properties.getProperty("testbed.errortext", "testbed.errortext is not set properties");
				writeSpecialistFeedBack(message, errorText);
			} else {
				log.info("Testbed: message with messageId {0} does not contain 'name=testdata value=1'",
						message.getMessageId());
			}
		}
	}
	

	/**
	 * Copies the receipt's header and message files into the folder from getAdapterInboxLocation;
	 * the originals stay where the receipt was created.
	 */
	private void moveMessageToAdaptorOutbox(
			MessageHandler.ProtocolReceipt receipt, String messageType) throws Exception {
		File destDir = boxLocationFinder.getAdapterInboxLocation();
		log.info("Testbed: putting {0} {1} for message with messageId {2} in {3} folder",
				messageType,
				receipt.getMessage(),
				receipt.getMessageId(),
				destDir);
		FileUtils.copyFileToDirectory(receipt.getHeader(), destDir);
		FileUtils.copyFileToDirectory(receipt.getMessage(), destDir);
	}


	/**
	 * The message is always validated first, but envelope checks override its result: a missing
	 * envelope gives TESTBED_NO_ENVELOPE and an invalid one TESTBED_INVALID_SEDEX_ENVELOPE. The
	 * message status is returned only with a valid envelope; the receipt parameter is the envelope
	 * file.
	 */
	private StatusCode validateMessage(String statusMessage, File sendFile, File receipt) throws IOException {
		StatusCode status = messageValidator
				.validateMessage(BoxLocationFinder.TESTBED_SEDEX_ID, sendFile, false);
		if (!receipt.exists()) {
			log.error("Testbed: no sedex envelope found for '{0}', name of the envelope should have been '{1}', message would not be handled by Sedex adapter", 
					sendFile, 
					receipt);
			return StatusCode.TESTBED_NO_ENVELOPE;
		} else {
			StatusCode statusEnvelope = messageValidator.validateEnvelope(BoxLocationFinder.TESTBED_SEDEX_ID, receipt);
			if (statusEnvelope != StatusCode.NO_ERROR) {
				log.info("Testbed: Envlope of message {0} is invalid with following error '{1}'", 
						statusMessage,
						statusEnvelope.getMessage());
				return StatusCode.TESTBED_INVALID_SEDEX_ENVELOPE;
			}
		}
		
		if (status == StatusCode.NO_ERROR) {
			log.info("Testbed: {0} is valid", statusMessage);
		} else {
			log.info("Testbed: {0} is invalid with following error '{1}'", 
					statusMessage,
					status.getMessage());
		}
		return status;
	}
	
	/**
	 * Fills sedex-receipt.vm with a DateTool, the negative flag, the message and the recipient id,
	 * and writes the result as UTF-8 to a new temp file, which callers copy and then delete.
	 */
	public File createSedexReceipt(Message message, StatusCode status, String recipientId)
			throws Exception {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("date", new DateTool());
		context.put("negative", status == StatusCode.TESTBED_INVALID_SEDEX_ENVELOPE);
		context.put("message", message);
		context.put("recipientId", recipientId);
		String content = TemplateMerger.merge(context, "sedex-receipt.vm");
		File receipt = File.createTempFile("sedexReceipt", ".xml");
		try (FileOutputStream out = new FileOutputStream(receipt)) {
			IOUtils.write(content, out, "UTF-8");
		}
		return receipt;
	}


}
