/*
 * Turns outgoing message archives into the files the sedex transport needs, and turns received
 * archives, envelopes and receipts back into Message objects. A sending archive gets a standalone
 * header XML added to the zip and an envl_ envelope written beside it. Received files are parsed
 * with MessageParser, and each direct child of the header element is copied onto a Message bean
 * property of the same name. Process names other than the standard send process go to a
 * MessageProducer from MessageParserFactory. Protocol receipts and error XML come from Velocity templates,
 * filled through a context map that TemplateMerger merges.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.service.StatusCode.MessageType;
import ch.admin.smclient.util.IdGenerator;
import ch.admin.smclient.util.JodaISODateTimeFormatConverter;
import ch.admin.smclient.util.TemplateMerger;
import ch.admin.smclient.util.ZipTool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.tools.generic.DateTool;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

/**
 * Handles only the standard send and receive processes itself and routes other process names to
 * producers from MessageParserFactory, so it acts both as a producer and as a dispatcher.
 */
@Name("messageHandler")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class MessageHandler implements MessageProducer {

    /** Set by the commands, which create the handler without the Seam container. */
    Log log = Logging.getLog(MessageHandler.class);

    /**
     * Action codes that mark a message as a protocol receipt.
     */
    public static final char[] PROTOCOL_RECEIPT_ACTION_CHARS = new char[] { '8', '9' };

    /**
     * Sender id for all sending received protocol messages.
     */
    public static final String SEDEX_ID_SEDEX_SERVER = "0-sedex-0";

    public static final String ENVELOPE_TEMPLATE = "envelope-template.vm";

    private static final String PROTOCOL_RECEIPT_TEMPLATE = "messageprotocol-receipt-tempate.vm";

    /**
     * A private BeanUtilsBean instance, so the Date converter registered in the constructor
     * affects only the property copying done here and not the shared default instance.
     */
    private final BeanUtilsBean beanUtils = new BeanUtilsBean();
    /** Null in a handler created without the Seam container; the receipts then name no application. */
    @In(required = false)
    ProductVersion productVersion;

    public MessageHandler() {
        // Registers the converter so that setProperty can turn the trimmed text of date elements
        // into java.util.Date values. Without it, date elements such as messageDate would not be
        // set.
        JodaISODateTimeFormatConverter converter = new JodaISODateTimeFormatConverter();
        beanUtils.getConvertUtils().register(converter, Date.class);
    }

    /**
     * If recipIDs coming from Sedex, it will be
     * sedex://<id>
     */
    public static String handleParticipantId(String recipientId) {
        final String sedexPrefix = "sedex://";
        if (StringUtils.startsWith(recipientId, sedexPrefix)) {
            recipientId = StringUtils.replace(recipientId, sedexPrefix, "");
        }
        return recipientId;
    }

    /**
     * Builds the envelope path beside the message by dropping the extension and the "data_"
     * prefix. For example, "data_123.zip" becomes "data_123", then "123", then "envl_123.xml"; a
     * name without the prefix is kept whole, so "message.zip" gives "envl_message.xml".
     */
    public static File createEnvelopeFileLocation(final File message) {
        final String messageName = message.getName();
        String fileName = FilenameUtils.removeExtension(messageName);
        if (fileName.startsWith("data_")) {
            fileName = fileName.substring("data_".length());
        }
        final String name = "envl_" + fileName + ".xml";
        return new File(message.getParentFile(), name);
    }

    /**
     * Parses an envelope file and returns the trimmed text of the first messageClass element found
     * with the ns-prefixed XPath.
     */
    public static String getMessageClass(File sedexEnvl) throws IOException {
        Document envl = MessageParser.parseMessage(sedexEnvl);
        Node messageClassNode = MessageParser.findNode(envl, "//ns:messageClass");
        return StringUtils.trim(messageClassNode.getText());
    }

    /**
     * True only for the standard domain's send and receive process names. Every other process is
     * left to the producers the factory returns.
     */
    @Override
    public boolean canHandle(String processName) {
        boolean result = false;
        if (DomainParameters.STANDARD.getSendProcessName().equals(processName)) {
            result = true;
        }
        if (DomainParameters.STANDARD.getReceiveProcessName().equals(processName)) {
            result = true;
        }
        return result;
    }

    @Override
    public Map<String, Message> parseMessageToSend(File messageFile) throws IOException {
        return parseMessageToSend(messageFile, DomainParameters.STANDARD.getSendProcessName());
    }

    /**
     * A message counts as a receipt when its action contains '8' or '9'. These are the same codes
     * createProtocolReceipt writes by default.
     */
    @Override
    public boolean isProtocolReceipt(Message message) {
        return StringUtils.containsAny(message.getAction(), PROTOCOL_RECEIPT_ACTION_CHARS);
    }

    /**
     * Reads message.xml from the zip and writes the header XML into the zip's folder. It adds that
     * header to the zip, deletes the loose copy, and then writes the envelope beside the zip.
     * Returns the envelope first and the zip second, and wraps any failure in a RuntimeException.
     */
    public Pair<File, File> createSedexMessage(File message) {
        try {
            Document parsedMessage = MessageParser.parseMessageFromZipFile(message, MessageType.MESSAGE_XML_NAME);
            File dir = message.getParentFile();
            File headerXml = createHeaderXml(dir, parsedMessage);
            File sedexMessage = ZipTool.addFilesToZip(message, true, headerXml);

            // The header XML is only needed inside the archive, so the loose copy is removed
            // once it has been zipped.
            FileUtils.forceDelete(headerXml);

            File sedexHeader = createEnvelopeFileLocation(message);
            createEnvelopeFile(sedexHeader, parsedMessage);

            return new Pair<>(sedexHeader, sedexMessage);
        } catch (Exception e) {
            throw new RuntimeException("Create the sedex message failed.", e);
        }
    }

    /**
     * Receipts are parsed as plain XML, not from a zip. The resulting message refers back to its
     * own messageId.
     */
    public Message parseReceipt(File messageFile) throws IOException {
        Document parsedMessage = MessageParser.parseMessage(messageFile);
        return createMessageFromReceipt(messageFile, parsedMessage);
    }

    /**
     * A receipt read from a stream (an error XML inside the message zip); file name and folder
     * come from the message file.
     */
    public Message parseReceipt(InputStream inputStream, File messageFile) throws IOException {
        Document parsedMessage = MessageParser.parseMessage(inputStream);
        return createMessageFromReceipt(messageFile, parsedMessage);
    }

    public Message parseEnvelope(final File messageFile) throws IOException {
        log.debug("Parse message from sedex envelope, messageFile: {0}", messageFile);
        Document parsedMessage = MessageParser.parseMessage(messageFile);
        Message message = new Message();
        message.setParsedDocument(parsedMessage);
        Element rootNode = parsedMessage.getRootElement();
        // The envelope's root children fill the bean directly. No recipient list is passed, so
        // recipientId elements only set the bean property and are not collected.
        fillMessageObject(rootNode, message, null);
        return message;
    }

    public Map<String, Message> parseMessageToSend(File messageFile, String processName) throws IOException {
        // Any non-null name other than the standard send process is delegated to that process's
        // producer. Null and the standard name both parse the message.xml entry here and return
        // one Message per recipient.
        if (!DomainParameters.STANDARD.getSendProcessName().equals(processName) && processName != null) {
            MessageProducer producer = MessageParserFactory.getInstance(processName);
            return producer.parseMessageToSend(messageFile);
        } else {
            return parseMessage(messageFile, MessageType.MESSAGE_XML_NAME);
        }
    }

    /**
     * Returns the parsed message.xml from the zip, passing withContentNode on to the parser.
     */
    public Document parseMessageToDocument(File messageFile, boolean withContentNode) throws IOException {
        return MessageParser.parseMessageFromZipFile(messageFile, MessageType.MESSAGE_XML_NAME, withContentNode);
    }

    /**
     * The whole message.xml of the zip, header and content.
     */
    public Document parseMessageToDocument(File messageFile) throws IOException {
        return parseMessageToDocument(messageFile, true);
    }

    /**
     * A message of no particular process: the received form (header XML) is tried first, then the
     * sending form (message.xml).
     */
    public Message parseMessage(File message) {
        return parseMessage(message, (String) null);
    }

    /**
     * First tries the process producer's received-message parser. On any failure it falls back to
     * the sending parser and takes the first map value. Returns null only if that fallback throws
     * IOException. The RuntimeException from the local zip parsing is not caught here and
     * propagates.
     */
    public Message parseMessage(File message, String processName) {
        Message messageObject = null;
        MessageProducer parser = MessageParserFactory.getInstance(processName);
        try {
            messageObject = parser.parseReceivedMessage(message);
        } catch (Exception e) {
            try {
                log.debug("parseReceivedMessage - error while parsing {0}", e, message);
                Map<String, Message> parseMessageToSend = parseMessageToSend(message, processName);
                if (!parseMessageToSend.isEmpty()) {
                    messageObject = parseMessageToSend.values().iterator().next();
                }
            } catch (IOException ex) {
                log.info("parseMessageToSend - error while parsing {0}", ex, message);
            }
        }
        return messageObject;
    }

    /**
     * Standard-domain parsing of a received archive, which reads the header XML entry instead of
     * message.xml.
     */
    @Override
    public Message parseReceivedMessage(final File messageFile) throws IOException {
        Map<String, Message> parsed = parseMessage(messageFile, MessageType.HEADER_XML_NAME);
        // createMessageObject always puts at least one entry in the map, including a null-keyed
        // fallback, so this branch is only a guard.
        if (parsed.isEmpty()) {
            log.info("i-0101 | Can't parse message File {0}. No recipients defined)", messageFile);
            throw new IOException("i-0101 | Can't parse message File");
        }
        // Returns whatever entry HashMap iteration yields first. With several recipients, which
        // copy comes back is not fixed, though the copies differ only in recipientId.
        return parsed.values()
                .iterator()
                .next();
    }

    /**
     * Same routing rule as parseMessageToSend: a non-null name other than the standard send
     * process goes to that producer, and anything else reads the header XML locally.
     */
    public Message parseReceivedMessage(final File messageFile, String processName) throws IOException {
        log.debug("Parse received message, processName: {0}, messageFile: {1}", processName, messageFile);
        if (!DomainParameters.STANDARD.getSendProcessName().equals(processName)
            && (processName != null)) {
            MessageProducer producer = MessageParserFactory.getInstance(processName);
            return producer.parseReceivedMessage(messageFile);
        }

        Map<String, Message> parsed = parseMessage(messageFile, MessageType.HEADER_XML_NAME);
        return parsed.values().iterator().next();
    }

    /**
     * Fills one Message from the header element and collects every recipientId, without the sedex
     * prefix, in document order. Duplicates are kept in this list.
     */
    public Pair<List<String>, Message> createMessageObject(Document parsedMessage) {
        List<String> recipients = new ArrayList<>();
        Message message = new Message();

        message.setParsedDocument(parsedMessage);

        Element headerNode = MessageParser.findHeaderNode(parsedMessage);
        fillMessageObject(headerNode, message, recipients);

        return new Pair<>(recipients, message);
    }

    /**
     * The source is a directory holding an unpacked message.xml. The receipt is written without a
     * header XML (noHeader true), with action "11" and NO_ERROR status.
     */
    public ProtocolReceipt createReceipt(String sedexId, File source) throws Exception {
        File messageLocation = new File(source, MessageType.MESSAGE_XML_NAME.getFileName());
        Document parsedMessage = MessageParser.parseMessage(messageLocation);
        Message message = createSingleMessageObject(messageLocation, parsedMessage);
        File tmpDir = ZipTool.createTempDir("message");

        return createProtocolReceipt(tmpDir, message, StatusCode.NO_ERROR, "11", "Update successfull for: " + sedexId, sedexId, true, null);
    }

    /**
     * Same as the directory variant but starts from an already parsed Message and includes a
     * header XML unless the domain rules it out.
     */
    public ProtocolReceipt createReceipt(Message message, String senderId, String errorText) throws Exception {
        File tmpDir = ZipTool.createTempDir("message");
        return createProtocolReceipt(tmpDir, message, StatusCode.NO_ERROR, "11", errorText, senderId, false, null);
    }

    public ProtocolReceipt createProtocolReceipt(File tmpDir, Message message, StatusCode status, String senderId) throws Exception {
        return createProtocolReceipt(tmpDir, message, status, null, null, senderId, false, null);
    }

    /**
     * Passes a null action, so the action is chosen from the status in createProtocolReceipt.
     */
    public ProtocolReceipt createProtocolReceipt(String sedexId, File tmpDir, Message message, StatusCode status, Domain domain) throws Exception {
        return createProtocolReceipt(tmpDir, message, status, null, null, sedexId, false, domain);
    }

    /**
     * The receipt of the standard domain, sent by the mandant sedexId.
     */
    public ProtocolReceipt createProtocolReceipt(String sedexId, File tmpDir, Message message, StatusCode status) throws Exception {
        return createProtocolReceipt(sedexId, tmpDir, message, status, null);
    }

    /**
     * A header is written unless the caller set noHeader or the domain is ECH0058V4. For example,
     * (false, null) gives true, and (false, a domain named like ECH0058V4) gives false.
     */
    public boolean isHeaderNeeded(boolean noHeader, Domain domain) {
        return !noHeader && (domain == null || !DomainParameters.ECH0058V4.getName().equals(domain.getName()));
    }

    /**
     * Writes the sedex envelope file for the header of the given message.
     */
    public void createEnvelopeFile(File fileName, Document parsedMessage, Map<String, Object> envlParams) {
        // Each template value comes from envlParams when that map holds a non-null entry for the
        // key. Otherwise it is derived from the parsed header, so callers can override single
        // fields.
        Pair<List<String>, Message> result = createMessageObject(parsedMessage);
        Message message = result.getSecond();
        Map<String, Object> context = new HashMap<>();
        putDefaultValue(context, "message", envlParams, message);
        putDefaultValue(context, "messageId", envlParams, message.getMessageId());
        putDefaultValue(context, "referenceMessageId", envlParams, message.getReferenceMessageId());
        // The action is read from the first ns:action node anywhere in the document. It defaults
        // to "0" when there is none.
        Node actionNode = MessageParser.findNode(parsedMessage, "//ns:action");
        putDefaultValue(context, "action", envlParams, actionNode != null ? actionNode.getStringValue() : "0");
        putDefaultValue(context, "senderId", envlParams, message.getSenderId());
        putDefaultValue(context, "recipientIds", envlParams, result.getFirst());
        // A missing messageDate in the header falls back to the current time, so the envelope
        // always carries a date.
        putDefaultValue(context, "messageDate", envlParams, (message.getMessageDate() != null) ? message.getMessageDate() : new Date());
        // DateTool is put into the context unconditionally and cannot be overridden through
        // envlParams.
        context.put("date", new DateTool());
        String content = TemplateMerger.merge(context, ENVELOPE_TEMPLATE);

        writeFile(fileName, content);
    }

    public void createEnvelopeFile(File fileName, Document parsedMessage) throws Exception {
        createEnvelopeFile(fileName, parsedMessage, null);
    }

    /**
     * Writes the header element as a standalone UTF-8 document named after HEADER_XML_NAME in the
     * given folder, replacing any file there.
     */
    public File createHeaderXml(File location, Document parsedMessage) throws IOException {
        // Works on a copy so that detaching and adding namespaces below leave the parsed message
        // untouched.
        Element node = MessageParser.findHeaderNode(parsedMessage).createCopy();
        // The header may use prefixes declared only on the original root. They are copied onto the
        // new root so the standalone file keeps resolving them.
        List<Namespace> additionalNamespaces = parsedMessage.getRootElement().additionalNamespaces();

        // The minorVersion is taken from the message root when it is present and not blank.
        // Otherwise "3" is written.
        Attribute minorVersion = parsedMessage.getRootElement().attribute("minorVersion");
        if (minorVersion != null && StringUtils.isNotBlank(minorVersion.getValue())) {
            node.addAttribute("minorVersion", minorVersion.getValue());
        } else {
            node.addAttribute("minorVersion", "3");
        }

        File name = new File(location, MessageType.HEADER_XML_NAME.getFileName());
        OutputStream stream = new BufferedOutputStream(new FileOutputStream(name));
        XMLWriter writer = null;
        try {
            OutputFormat of = new OutputFormat();
            of.setEncoding(StandardCharsets.UTF_8.name());
            writer = new XMLWriter(stream, of);
            // Detaching the node lets it become the root of a new document.
            node.detach();
            for (Namespace ns : additionalNamespaces) {
                node.add(ns);
            }
            Document document = DocumentFactory.getInstance().createDocument(node);
            writer.write(document);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }
        return name;
    }

    /**
     * The message doubles as the internal message used in the template, with an empty suffix and
     * no collecting list, so the error file ends up in the zip or is logged.
     */
    public void createErrorXml(Message message, StatusCode status, String errorMessage) {
        createErrorXml(message, status, errorMessage, message, "", null);
    }

    public void createErrorXml(Message message, ValidationResult validationResult, String errorMessage) throws Exception {
        createErrorXml(message, validationResult, errorMessage, "");
    }

    public void createErrorXml(Message message, ValidationResult validationResult, String errorMessage, String suffix) {
        createErrorXml(message, validationResult, errorMessage, message, suffix, null);
    }

    public void createErrorXml(Message message, StatusCode status, String errorMessage, Message internalMessage, String suffix, List<File> errorFiles) {

        // NO_ERROR maps to an empty validation result. Every other status becomes an error result
        // carrying that status.
        createErrorXml(message,
                status == StatusCode.NO_ERROR ? ValidationResult.noError() : ValidationResult.error(status),
                errorMessage,
                internalMessage,
                suffix,
                errorFiles);
    }

    /**
     * Renders error.vm into an error file in the message's folder, with the suffix passed into the
     * file name. With no errorFiles list, the file is added to the zip, or only logged when the
     * location is not a zip, and then deleted. With a list, the file stays on disk and is appended
     * for the caller.
     */
    public void createErrorXml(Message message, ValidationResult validationResult, String errorMessage, Message internalMessage, String suffix, List<File> errorFiles) {
        Map<String, Object> context = new HashMap<>();
        context.put("date", new DateTool());
        context.put("status", validationResult.getStatusCode());
        context.put("message", internalMessage);
        StringBuilder errors = new StringBuilder();
        // The error text is built as the status message line, then each validation error
        // XML-escaped on its own line, then errorMessage, also escaped, when it is non-null.
        errors.append(validationResult.getStatusCode().getMessage()).append(IOUtils.LINE_SEPARATOR);
        for(String error : validationResult.getErrors()) {
            errors.append(StringEscapeUtils.escapeXml(error)).append(IOUtils.LINE_SEPARATOR);
        }
        errors.append((errorMessage != null) ? StringEscapeUtils.escapeXml(errorMessage) + IOUtils.LINE_SEPARATOR: "");
        context.put("errorMessage", errors.toString() );
        context.put("recipientId", message.getRecipientId());

        try {
            String content = TemplateMerger.merge(context, "error.vm");
            File errorXml = new File(message.getFolder(), MessageType.ERROR_XML_NAME.getFileName(suffix));
            FileOutputStream fos = new FileOutputStream(errorXml);
            try {
                IOUtils.write(content, fos, StandardCharsets.UTF_8);
            } finally {
                IOUtils.closeQuietly(fos);
            }

            // Collecting into errorFiles lets callers gather several error files before packaging
            // them themselves.
            if (errorFiles == null) {
                if (ZipTool.isZipFile(message.getMessageLocation())) {
                    ZipTool.addFilesToZip(message.getMessageLocation(), true, errorXml);
                } else {
                    log.info("i-121 | failing message {0} because of error '{1}'", message.getMessageId(), errors);
                }

                FileUtils.forceDelete(errorXml);
            } else {
                errorFiles.add(errorXml);
            }
        } catch (Exception ex) {
            log.warn("Create error XML failed.", ex);
            throw new RuntimeException("Create error XML failed.", ex);
        }
    }

    public Document parseMessageXmlToDocument(File messageFile, boolean showMessageFileds) throws IOException {
        return MessageParser.parseMessage(messageFile);
    }

    /**
     * Writes the text as UTF-8, replacing any existing file. IOException becomes a
     * RuntimeException, so template writers see unchecked failures.
     */
    private void writeFile(File header, String content) {
        try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(header))) {
            IOUtils.write(content, stream, StandardCharsets.UTF_8);

        } catch (IOException ex) {
            log.warn("Write content to file failed.", ex);
            throw new RuntimeException("Write content to file failed.", ex);
        }
    }

    /**
     * Returns one Message per distinct recipient, keyed by recipient id. Each copy takes its file
     * name and folder from the given file. A duplicated recipient id keeps only the last copy.
     * When the document is null or has no recipients, one Message with a generated id is stored
     * under the null key, so the map is never empty.
     */
    Map<String, Message> createMessageObject(File file, Document parsedMessage) {
        Map<String, Message> result = new HashMap<>();

        if (parsedMessage != null) {
            Pair<List<String>, Message> pair = createMessageObject(parsedMessage);
            Message message = pair.getSecond();
            message.setFileName(file.getName());
            message.setFolder(file.getParentFile()
                    .getAbsolutePath());

            for (String recipientId : pair.getFirst()) {
                Message forRecipient = new Message();
                try {
                    // Each recipient gets its own bean copy so that setting recipientId does not
                    // change the shared message. A failing copy is ignored and leaves only the
                    // recipientId set.
                    PropertyUtils.copyProperties(forRecipient, message);
                } catch (Exception e) {
                }
                forRecipient.setRecipientId(recipientId);

                result.put(recipientId, forRecipient);
            }
        }
        if (result.isEmpty()) {
            Message message = new Message();
            message.setFileName(file.getName());
            message.setFolder(file.getParentFile()
                    .getAbsolutePath());
            message.setMessageId(IdGenerator.generateId());
            result.put(null, message);
        }
        return result;
    }

    /**
     * Walks only the direct children of startNode and sets each child's trimmed text as the bean
     * property of the same name. Children with no matching property, or with values that cannot be
     * converted, are skipped because every failure is swallowed. Null startNode leaves the message
     * unchanged.
     */
    private void fillMessageObject(Element startNode, Message message, List<String> recipients) {
        if (startNode != null) {
            Iterator<Element> iterator = startNode.elementIterator();
            String eventDate = null;
            while (iterator.hasNext()) {
                Element element = iterator.next();
                // Recipients are collected only when a list is given. The same element is still
                // written to the recipientId property below, so the bean keeps the last one.
                if ("recipientId".equals(element.getName()) && recipients != null) {
                    String participantId = handleParticipantId(element.getStringValue()
                            .trim());
                    recipients.add(participantId);
                }
                try {
                    if ("eventDate".equals(element.getName())) {
                        eventDate = StringUtils.trim(element.getStringValue());
                    }
                    // senderId loses its sedex prefix before being stored, the same as collected
                    // recipient ids.
                    String value = StringUtils.trim(element.getStringValue());
                    if ("senderId".equals(element.getName())) {
                        value = handleParticipantId(value);
                    }
                    beanUtils.setProperty(message, element.getName(), value);
                } catch (Throwable e) {
                }
            }
            // eventDate serves as a fallback for messageDate. If several eventDate children exist,
            // the last one read is used.
            if (message.getMessageDate() == null) {
                try {
                    beanUtils.setProperty(message, "messageDate", eventDate);
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Parses the given entry of the zip and builds the per-recipient map. A parse failure becomes
     * a RuntimeException tagged i-0101, and the original exception is only logged.
     */
    private Map<String, Message> parseMessage(File messageZipFile, MessageType type) {
        Document parsedMessage;
        try {
            parsedMessage = MessageParser.parseMessageFromZipFile(messageZipFile, type);
        } catch (final Exception ex) {
            log.info("i-0101 | Can't parse message File {0} ({1})", messageZipFile, ex.getMessage());
            log.debug("Can't parse message File. Stacktrace:", ex);
            throw new RuntimeException("i-0101 | Can't parse message file.");
        }
        return createMessageObject(messageZipFile, parsedMessage);
    }

    /**
     * A receipt references the message it was parsed from by copying messageId into
     * referenceMessageId.
     */
    private Message createMessageFromReceipt(File messageFile, Document parsedMessage) throws IOException {
        Message message = createSingleMessageObject(messageFile, parsedMessage);
        message.setReferenceMessageId(message.getMessageId());
        return message;
    }

    /**
     * A null document yields an empty Message with a generated id. In both cases file name and
     * folder come from the given file.
     */
    private Message createSingleMessageObject(File file, Document parsedMessage) throws IOException {
        Message message;
        if (parsedMessage != null) {
            message = createMessageObject(parsedMessage).getSecond();
        } else {
            message = new Message();
            message.setMessageId(IdGenerator.generateId());
        }
        message.setFileName(file.getName());
        message.setFolder(file.getParentFile()
                .getAbsolutePath());
        return message;
    }

    /**
     * Renders the receipt template into message.xml, and into the header XML as well when
     * isHeaderNeeded allows it. Both go into a new zip in tmpDir, with an envelope written beside
     * the zip. The receipt gets a freshly generated messageId, and the returned object holds the
     * envelope and the zip.
     */
    private ProtocolReceipt createProtocolReceipt(File tmpDir,
                                                  Message message,
                                                  StatusCode status,
                                                  String action,
                                                  String errorText,
                                                  String senderId,
                                                  boolean noHeader, Domain domain) throws Exception {
        Map<String, Object> context = new HashMap<>();
        context.put("message", message);
        context.put("statusCode", status);
        String messageId = IdGenerator.generateId();
        context.put("messageId", messageId);
        context.put("senderId", senderId);
        // The receipt goes back to the original sender, and its referenceMessageId is the original
        // message's id.
        context.put("recipientId", message.getSenderId());
        context.put("referenceMessageId", message.getMessageId());
        context.put("hasError", status != StatusCode.NO_ERROR);
        context.put("productVersion", productVersion);
        context.put("date", new DateTool());
        context.put("messageDate", (message.getMessageDate() != null) ? message.getMessageDate() : new Date());
        // An explicit action wins. Otherwise NO_ERROR gives "9" and any other status "8", which
        // isProtocolReceipt recognises.
        context.put("action", (action == null) ? (status == StatusCode.NO_ERROR) ? "9" : "8" : action);
        context.put("errorText", errorText);
        File header = null;

        // A non-standard domain gets its own template, its name prefixed with a hyphen, e.g. a
        // domain named "abc" uses "abc-messageprotocol-receipt-tempate.vm".
        String templateName = (domain != null && !domain.getName().equals(DomainParameters.STANDARD.getName())) ? domain.getName() + "-" + PROTOCOL_RECEIPT_TEMPLATE :  PROTOCOL_RECEIPT_TEMPLATE;
        // The same template is merged twice, first with isHeader true to produce the header XML
        // and then with isHeader false to produce message.xml.
        if (isHeaderNeeded(noHeader, domain)) {
            context.put("isHeader", true);
            String content = TemplateMerger.merge(context, templateName);

            header = new File(tmpDir, MessageType.HEADER_XML_NAME.getFileName());
            writeFile(header, content);
        }

        context.put("isHeader", false);
        File messageLocation = new File(tmpDir, MessageType.MESSAGE_XML_NAME.getFileName());
        String content = TemplateMerger.merge(context, templateName);
        writeFile(messageLocation, content);

        File zipFile = new File(tmpDir, ZipTool.getMessageNamePrefix("message.zip"));
        zipFile.createNewFile();
        // The same isHeaderNeeded check as above, so the header file is zipped only when it was
        // written and is never null here.
        if (isHeaderNeeded(noHeader, domain)) {
            zipFile = ZipTool.addFilesToZip(zipFile, header, messageLocation);
        } else {
            zipFile = ZipTool.addFilesToZip(zipFile, messageLocation);
        }

        // The envelope is derived from the message.xml just written, so its ids and recipients
        // match the receipt content.
        File sedexHeaderFile = createEnvelopeFileLocation(zipFile);
        createEnvelopeFile(sedexHeaderFile, MessageParser.parseMessage(messageLocation));
        ProtocolReceipt receipt = new ProtocolReceipt(sedexHeaderFile, zipFile);
        receipt.setMessageId(messageId);

        return receipt;
    }

    /**
     * A missing map, or a missing or null entry, returns the default.
     */
    private Object getParam(String key, Map<String, Object> params, Object defaultValue) {
        if (params == null) {
            return defaultValue;
        }
        Object result = params.get(key);
        return result != null ? result : defaultValue;
    }

    private void putDefaultValue(Map<String, Object> map, String key, Map<String, Object> params, Object defaultValue) {
        map.put(key, getParam(key, params, defaultValue));
    }

    /**
     * Pairs the envelope file (header) with the zip archive (message) of a generated receipt, plus
     * the receipt's own messageId, which is set after construction.
     */
    public static class ProtocolReceipt {
        private File header;
        private File message;
        private String messageId;

        public ProtocolReceipt(File header, File message) {
            this.header = header;
            this.message = message;
        }

        public File getHeader() {
            return header;
        }

        public void setHeader(final File header) {
            this.header = header;
        }

        public File getMessage() {
            return message;
        }

        public void setMessage(final File message) {
            this.message = message;
        }

        public String getMessageId() {
            return messageId;
        }

        public void setMessageId(final String messageId) {
            this.messageId = messageId;
        }
    }

}
