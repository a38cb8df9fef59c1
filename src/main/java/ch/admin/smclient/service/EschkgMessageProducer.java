package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.util.TemplateMerger;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.velocity.tools.generic.DateTool;
import org.dom4j.Document;
import org.jboss.seam.Component;

/**
 * Message producer of the eSchKG domain, registered in MessageParserFactory. A message to send is
 * an XML document, on its own or as message.xml of a zip; its header fields fill the Message. A
 * received zip is described by the envelope beside it. The send process writes the envelope from
 * the Message and packs the document into a zip of its own. The domain has no protocol receipts.
 */
public class EschkgMessageProducer implements MessageProducer {

    private static final DomainParameters MYDOMAIN = DomainParameters.ESCHKG;

    @Override
    public Map<String, Message> parseMessageToSend(File messageFile) throws IOException {
        Document document = ZipTool.isZipFile(messageFile)
                ? MessageParser.parseMessageFromZipFile(messageFile, StatusCode.MessageType.MESSAGE_XML_NAME, true)
                : MessageParser.parseMessage(messageFile);
        return getMessageHandler().createMessageObject(messageFile, document);
    }

    @Override
    public Message parseReceivedMessage(File messageFile) throws IOException {
        Message result = getMessageHandler().parseEnvelope(MessageHandler.createEnvelopeFileLocation(messageFile));
        result.setMessageLocation(messageFile);
        return result;
    }

    @Override
    public boolean canHandle(String processName) {
        return MYDOMAIN.getSendProcessName().equals(processName) || MYDOMAIN.getReceiveProcessName().equals(processName);
    }

    @Override
    public boolean isProtocolReceipt(Message message) {
        return false;
    }

    /**
     * Writes the envelope of the message (envelope template of MessageHandler) to envlFile.
     */
    public void createEnvelopeFile(File envlFile, Message message) throws IOException {
        Map<String, Object> context = new HashMap<>();
        context.put("message", message);
        context.put("messageId", message.getMessageId());
        context.put("referenceMessageId", message.getReferenceMessageId());
        context.put("action", message.getAction());
        context.put("senderId", message.getSenderId());
        context.put("recipientIds", Collections.singletonList(message.getRecipientId()));
        context.put("messageDate", (message.getMessageDate() != null) ? message.getMessageDate() : new Date());
        context.put("date", new DateTool());
        FileUtils.writeStringToFile(envlFile, TemplateMerger.merge(context, MessageHandler.ENVELOPE_TEMPLATE), StandardCharsets.UTF_8);
    }

    /**
     * A zip in the directory of base, named like base with the extension .zip, that holds toZip.
     */
    public static File createZipFile(File base, File toZip) throws IOException {
        File dir = base.getParentFile();
        File zipFile = new File(dir, FilenameUtils.removeExtension(base.getName()) + ".zip");
        ZipTool.createZipFile(zipFile, Collections.singletonList(toZip), toZip.getParentFile().getAbsolutePath());
        return zipFile;
    }

    private MessageHandler getMessageHandler() {
        return (MessageHandler) Component.getInstance(MessageHandler.class);
    }
}
