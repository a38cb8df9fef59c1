/*
 * Message producer for the eCH-0058 v4 domain. It reads outgoing zip archives through a
 * MessageHandler, and every message read from one archive gets a single newly generated id. For
 * received files it parses the envelope that belongs to a zip and records the zip itself as the
 * message location. isProtocolReceipt re-reads the zipped message to decide whether a received
 * message is a protocol receipt; when it is not, it copies the business document onto the message.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.util.IdGenerator;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.jboss.seam.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered in MessageParserFactory; the parsing is done by the messageHandler component.
 */
public class Ech58v4MessageProducer implements MessageProducer {
    private static final Logger log = LoggerFactory.getLogger(Ech58v4MessageProducer.class);

    public Ech58v4MessageProducer() {
        log.info("Create new instance of Ech58v4MessageProducer.");
    }

    @Override
    public Map<String, Message> parseMessageToSend(File messageFile) throws IOException {
        Document parseMessage = MessageParser.
                parseMessageFromZipFile(messageFile, StatusCode.MessageType.MESSAGE_XML_NAME);

        Map<String, Message> messageObject = getMessageHandler().createMessageObject(messageFile, parseMessage);
        // Called before the null check; setGeneratedMessageId returns early on null, so an empty
        // archive only leads to the debug log.
        setGeneratedMessageId(messageObject);
        if (messageObject == null) {
            log.debug("-----ZIP FILE ({}) IS EMPTY----", messageFile);
        }

        return messageObject;
    }

    private void setGeneratedMessageId(Map<String, Message> messageObject) {
        // an empty zip file yields no message objects
        if (messageObject == null) {
            return;
        }
        // One id is generated per archive, so every message in the map gets the same id, replacing
        // its internal one.
        String generateId = IdGenerator.generateId();
        for (Message message : messageObject.values()) {
            log.info("Generated id: {} for message with internal id {}", generateId, message.getMessageId());
            message.setMessageId(generateId);
        }
    }

    @Override
    public Message parseReceivedMessage(File messageFile) throws IOException {
        // The original path is kept, so the message location points at the zip archive even though
        // the envelope is parsed from a derived location.
        File zipFile = messageFile;
        if (FilenameUtils.getExtension(messageFile.getName()).equalsIgnoreCase("zip")) {
            log.debug("Create the envelope file location from zipped messageFile: {}", messageFile);
            messageFile = MessageHandler.createEnvelopeFileLocation(messageFile);
            log.debug("Created the envelope file location: {}", messageFile);
        }
        Message result = getMessageHandler().parseEnvelope(messageFile);
        result.setMessageLocation(zipFile);
        return result;
    }

    @Override
    public boolean canHandle(String processName) {
        boolean result = false;
        // Using DomainParameters.getProcess, these names resolve to "ech0058v4-send-process" and
        // "ech0058v4-receive-process"; any other name is rejected.
        if (DomainParameters.ECH0058V4.getSendProcessName().equals(processName)) {
            result = true;
        }
        if (DomainParameters.ECH0058V4.getReceiveProcessName().equals(processName)) {
            result = true;
        }
        return result;
    }

    @Override
    public boolean isProtocolReceipt(Message message) {
        // The zip is re-parsed only when a parsed document exists and its message class is 0, 2 or
        // 3. Otherwise, or when the archive yields no message, or when an IOException occurs, the
        // result is false.
        if (message.getParsedDocument() != null) {
            try {
                String messageClass = MessageParser.getMessageClass(message.getParsedDocument());
                if (StringUtils.equalsAny(messageClass, "0", "2", "3")) {
                    File messageLocation = message.getMessageLocation();
                    Map<String, Message> messageToSend = parseMessageToSend(messageLocation);
                    if (messageToSend == null) {
                        return false;
                    }
                    Iterator<Message> iterator = messageToSend.values().iterator();
                    if (iterator.hasNext()) {
                        Message messageFromZip = iterator.next();
                        boolean isProtocolReceipt = StringUtils
                                .containsAny(messageFromZip.getAction(),
                                        MessageHandler.PROTOCOL_RECEIPT_ACTION_CHARS);
                        // Only for a message that is not a receipt are its parsed document and
                        // test flag copied onto the caller's message, so the caller then holds the
                        // zipped business content.
                        if (!isProtocolReceipt && messageFromZip.getParsedDocument() != null) {
                            message.setParsedDocument(messageFromZip.getParsedDocument());
                            message.setTestDeliveryFlag(messageFromZip.getTestDeliveryFlag());
                        }
                        return isProtocolReceipt;
                    }
                }
            } catch (IOException e) {
                log.debug("error getting message class for {}", message.getMessageLocation());
                return false;
            }
        }
        return false;
    }

    public MessageHandler getMessageHandler() {
        return (MessageHandler) Component.getInstance(MessageHandler.class);
    }
}
