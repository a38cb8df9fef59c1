/*
 * Validates sedex message zips and receipts for an adapter identified by its sedexId. A message
 * zip first passes checkMessageContents, which checks that it is a readable zip, that attachment
 * content matches extensions, and that header and message entries are present or absent as
 * required. It then passes checkValid, which streams the header and message xml entries through
 * checkValidFile, a schema-validating Xerces parser whose schemas are resolved through the
 * adapter's catalog. canSend combines the valid version dates from the message definition with the
 * local participants list, receipts are classified by their parsed status code, and attachment
 * references are matched against zip entries and their content types. Per-adapter settings come
 * from the injected FileRepository, DomainRepository and MessageProcessConfiguration.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.model.validate.message.Version;
import ch.admin.smclient.util.IndirectReference;
import ch.admin.smclient.util.MimeTypeUtil;
import ch.admin.smclient.util.ZipTool;

import eu.medsea.mimeutil.MimeType;

import javax.xml.bind.JAXBException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.util.XMLCatalogResolver;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Seam registers this as the application-scoped component "messageValidator" and creates it on
 * first lookup, so one instance and its injected collaborators serve every caller.
 */
@Name("messageValidator")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class MessageValidator {
    private static final Logger log = LoggerFactory.getLogger(MessageValidator.class);

    /**
     * Classification returned by isPositiveReceipt; that method maps status code ranges onto these
     * values.
     */
    public enum ReceiptType {SUCCESS, FATAL, ERROR, INFORMATION, UNKNOWN}

    public static final String ZIP_EXTENSION = ".zip";
    public static final String XML_EXTENSION = ".xml";

    /**
     * Source of the per-adapter settings used here: catalog and schema locations, participants
     * list, message definitions and the validation switches.
     */
    @In
    private FileRepository fileRepository;
    /**
     * Looked up by domain name in checkValid, to pick the domain passed on to the message-process
     * configuration.
     */
    @In
    private DomainRepository domainRepository;
    /**
     * Supplies the message-process.xml configuration read by shouldMessageBeValidated.
     */
    @In
    private MessageProcessConfiguration messageProcessConfiguration;

    /**
     * Received messages (sending false) must carry a header entry and outgoing ones must not; the
     * zip location is taken from the message itself.
     */
    public ValidationResult validateMessage(String sedexId, boolean sending, Message message, DomainParameters domainParameters) throws IOException {
        File zipFileLocation;
        boolean withHeader;
        // Any failure reading the message location becomes a GENERAL_ERROR result carrying the
        // exception text instead of propagating.
        try {
            zipFileLocation = message.getMessageLocation();
            withHeader = !sending;
        } catch (Exception e) {
            log.warn("Exception while validating message", e);
            return ValidationResult.error(StatusCode.GENERAL_ERROR, e.getMessage());
        }
        // Content checks run first, so schema validation only ever sees a readable zip with the
        // expected header and message entries.
        StatusCode code = checkMessageContents(sedexId, zipFileLocation, withHeader);
        if (code == StatusCode.NO_ERROR) {
            return checkValid(sedexId, zipFileLocation, message, domainParameters);
        } else {
            return ValidationResult.error(code);
        }
    }

    /**
     * Validates the zip of a message: its entries (a header xml only when received) and then its
     * header and message xml against their schemas.
     */
    public ValidationResult validateMessage(String sedexId, File zip, boolean sending, Message message, DomainParameters domainParameters) throws IOException {
        // Same flow as the overload above, but with the zip given explicitly; the first code other
        // than NO_ERROR from the content check is returned without any schema validation.
        StatusCode code = checkMessageContents(sedexId, zip, !sending);
        if (code == StatusCode.NO_ERROR) {
            return checkValid(sedexId, zip, message, domainParameters);
        } else {
            return ValidationResult.error(code);
        }
    }

    /**
     * The same for a message zip of the standard domain, whose type is read from its header.
     */
    public StatusCode validateMessage(String sedexId, File zip, boolean sending) throws IOException {
        StatusCode code = checkMessageContents(sedexId, zip, !sending);
        if (code != StatusCode.NO_ERROR) {
            return code;
        }
        // Reads message type and subtype from the zip's header, because checkValid needs them to
        // decide whether the message xml is validated.
        MessageContentHandler header = new MessageContentHandler(ZipFile.builder().setFile(zip).get());
        Message message = new Message(zip);
        message.setMessageType(header.getMessageType());
        message.setSubMessageType(header.getSubMessageType());
        // Only the status code is kept; the error detail list of the ValidationResult is dropped.
        return checkValid(sedexId, zip, message, DomainParameters.STANDARD).getStatusCode();
    }

    public ValidationResult validateGroupedMessageRecipients(String sedexId, Message message) throws IOException {
        // The check runs only when the repository enables recipient validation for this message
        // type and the location really is a zip; otherwise it passes as no error.
        if (fileRepository.isShouldValidateRecipents(sedexId, message.getMessageType())
                && ZipTool.isZipFile(message.getMessageLocation())) {
            final ZipFile zip = new ZipFile(message.getMessageLocation());
            try {
                return validateGroupedMessageRecipients(zip);
            } finally {
                // The zip is closed even when the grouped check throws.
                ZipFile.closeQuietly(zip);
            }
        } else {
            return ValidationResult.noError();
        }
    }

    /**
     * A grouped zip may hold several message xml entries, and all of them must name the same
     * recipient.
     */
    public ValidationResult validateGroupedMessageRecipients(ZipFile zipFile) throws IOException {
        Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();
        Set<String> recipients = new HashSet<>();
        while (entries.hasMoreElements()) {
            ZipArchiveEntry entry = entries.nextElement();
            String name = entry.getName();
            name = new String(name.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            // Matches each entry whose lowercased name contains the message name without its
            // suffix, skipping entries with "attachments" in their name, so attachment files that
            // happen to contain that name are not parsed as messages.
            if (StringUtils.contains(name.toLowerCase(), StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix())
                    && !StringUtils.contains(name, "attachments")) {
                MessageContentHandler msgContentHandler = new MessageContentHandler(zipFile, entry);
                recipients.add(msgContentHandler.getRecipientId());
                // Distinct ids are counted: two message entries for recipient X give a set of size
                // one and pass, and a third entry for recipient Y makes it two and returns
                // MORE_THAN_ONE_RECIPIENTS at once.
                if (recipients.size() > 1) {
                    return ValidationResult.error(StatusCode.MORE_THAN_ONE_RECIPIENTS);
                }
            }
        }
        return ValidationResult.noError();
    }

    public StatusCode validateEnvelope(String sedexId, File xmlFile) throws IOException {
        // The fixed name only selects the status code that checkValidFile reports on failure.
        String name = "envelope.xml";
        // A missing file throws here, before the try, so it reaches the caller as an IOException
        // instead of being mapped to TESTBED_INVALID_SEDEX_ENVELOPE.
        InputStream inputStream = new BufferedInputStream(new FileInputStream(xmlFile));
        try {
            return checkValidFile(sedexId, new InputSource(inputStream), name).getStatusCode();
        } catch (IOException e) {
            log.info("i-0116 | could not parse the envelope file", e);
            return StatusCode.TESTBED_INVALID_SEDEX_ENVELOPE;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * The message is parsed anew on every call.
     *
     * @param receiptLocation receipt location
     * @return receipt status
     */
    public boolean isPositiveProtocolReceipt(File receiptLocation) {
        // Stays null on any parse or lookup failure, which makes the receipt count as not
        // positive.
        Node node = null;
        Document parsedMessage;
        try {
            parsedMessage = MessageParser.parseMessageFromZipFile(receiptLocation, StatusCode.MessageType.MESSAGE_XML_NAME, true);
            // A positiveReport under either the report or the info element of the eventReport
            // counts as positive.
            node = MessageParser.findNode(parsedMessage, "/ns:eventReport/ns:report/ns:positiveReport | ns:eventReport/ns:info/ns:positiveReport");
        } catch (Exception e) {
            log.info("i-0113 | protocol receipt '{}' is not valid!", receiptLocation, e);
        }
        return node != null;
    }

    /**
     * Maps the receipt's numeric statusCode onto a ReceiptType.
     */
    public ReceiptType isPositiveReceipt(File messageLocation) {
        ReceiptType result;
        Document parsedMessage;
        try {
            parsedMessage = MessageParser.parseMessage(messageLocation);
            // A missing statusCode node leads to a NullPointerException and a non-numeric value to
            // a NumberFormatException; both are caught below and give FATAL.
            Node node = MessageParser.findNode(parsedMessage, "/ns:receipt/ns:statusCode");
            String value = node.getStringValue();
            int statusCode = Integer.parseInt(value);
            // Codes below 200 are successes.
            if (statusCode < 200) {
                result = ReceiptType.SUCCESS;
            } else if (statusCode >= 400 && (statusCode < 500 || statusCode >= 600)) {
                if (statusCode < 500) {
                    log.info("i-0113 | receipt '{}' show a sedex error. StatusCode: {}", messageLocation, statusCode);
                    result = ReceiptType.ERROR;
                } else if (statusCode < 800) {
                    result = ReceiptType.INFORMATION;
                    // Information receipts are removed from disk once classified.
                    messageLocation.delete();
                } else {
                    // Codes from 800 up are removed from disk as well.
                    result = ReceiptType.UNKNOWN;
                    messageLocation.delete();
                }
            } else {
                log.error("i-0113 |  receipt '{}' show a permanent sedex error. StatusCode: {}", messageLocation, statusCode);
                result = ReceiptType.FATAL;
            }
            // Logged for every classified receipt, including the removed ones.
            log.info("i-0113 | Information receipt {}. StatusCode: {}", messageLocation, statusCode);
        } catch (Exception e) {
            result = ReceiptType.FATAL;
            log.info("i-0114 | sedex receipt '{}' is not valid!", messageLocation, e);
        }
        return result;
    }

    public boolean canSend(Message message) {
        // The namespace URI of the parsed message's root element serves as its version and is
        // matched against the version numbers of the message definition, so the message must
        // already be parsed.
        final String ns = message.getParsedDocument().getRootElement().getNamespace().getURI();
        return canSend(message.getMandant().getSedexId(), ns, message.getMessageType(), message.getSubMessageType(), message.getRecipientId(), message.getSenderId());
    }

    private boolean canSend(String sedexId, String version, String type, String subType, String to, String from) {
        // The process is a send when this adapter is the sender; otherwise the message is being
        // received.
        boolean isSendProcess = sedexId.equals(from);
        boolean isMessageValid;
        boolean canSendToParticipant;
        try {
            // Version validity is enforced only when sending; received messages skip it.
            isMessageValid = !isSendProcess || checkIfMessageIsValid(sedexId, version, type, subType);
            if (!isMessageValid) log.warn("w-0101 | This version ({}) of the message can no longer be send according to the message_list", version);
            // When sending, the recipient must be listed for this message type, and when
            // receiving, the sender must.
            canSendToParticipant = isSendProcess ? checkMessageParticipantsList(sedexId, type, subType, to) : checkMessageParticipantsList(sedexId, type, subType, from);
            if (!canSendToParticipant)
                log.warn("w-0102 | This sM-Client is not authorized to send message of type '{}' subtype '{}' to recipient '{}'", type, subType, to);
        } catch (DocumentException ex) {
            log.warn("Check if message can be sent failed.", ex);
            // A participants list that cannot be read aborts with an unchecked exception rather
            // than answering false.
            throw new RuntimeException("Check if message can be sent failed.", ex);
        }
        // Both checks run and log before the combined answer, so a refusal logs every reason that
        // applies.
        return canSendToParticipant && isMessageValid;
    }

    /**
     * The flags are gathered over every group whose message element has this type and subtype, so
     * this adapter and the partner may appear in different matching groups and still pass; no
     * matching group leaves both false.
     */
    boolean checkMessageParticipantsList(String sedexId, String type, String subType, String to) throws DocumentException {

        // Get the local message participants list
        final Document messageParticipantsList = fileRepository.getMessageParticipantsList(sedexId);
        List<Node> nodes = messageParticipantsList.selectNodes("/groups/group" + "/message"
                + "[@type = '" + type + "' and @subtype = '" + subType + "']");
        boolean thisSexedIdInParticipantList = false;
        boolean toSexedIdInParticipantList = false;
        for (Node node : nodes) {
            if (node != null) {
                // Participants are read from the message element's parent, that is the group
                // element holding it.
                Iterator<org.dom4j.Element> iter = node.getParent().elementIterator("participant");
                while (iter.hasNext()) {
                    Element element = iter.next();
                    String sedexIdAttr = element.attributeValue("sedexId");
                    if (sedexId.equals(sedexIdAttr)) {
                        thisSexedIdInParticipantList = true;
                    }
                    if (to.equals(sedexIdAttr)) {
                        toSexedIdInParticipantList = true;
                    }
                }
            }
        }

        boolean canSend = toSexedIdInParticipantList && thisSexedIdInParticipantList;
        // Only this adapter's absence is logged here; a missing partner is logged by canSend.
        if (!thisSexedIdInParticipantList) {
            log.warn("w-0103 | adapter {} is not allowed to send message with type {} and subtype {}",
                    sedexId, type, subType);
        }
        return canSend;
    }

    public boolean checkIfMessageIsValid(String sedexId, String version, String type, String subType)
            throws DocumentException {
        try {
            MessageDefinition message = fileRepository.getMessageDefinition(sedexId, type, subType);
            // No definition for this type and subtype means no version of the message may be sent.
            if (message == null) {
                return false;
            }
            List<Version> list = message.getVersion();
            return checkIfVersionIsValid(version, list);
        } catch (JAXBException | ParseException ex) {
            log.warn("Get the message defintion failed.", ex);
            throw new IllegalStateException("Get the message defintion failed.", ex);
        }
    }

    /**
     * Only the first version whose number equals the message's version decides; later entries with
     * the same number are never reached, and no match gives false.
     */
    private boolean checkIfVersionIsValid(String versionNumberFromMessage, List<Version> list) throws ParseException {
        Date now = new Date();
        for (final Version version : list) {
            if (versionNumberFromMessage.equals(version.getNumber())) {
                // Validity dates have day precision and parse to midnight at the start of that
                // day.
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                // Missing bounds are open: validFrom defaults to the epoch and validTo to the
                // largest Date.
                Date fromDate = version.getValidFrom() != null ? format.parse(version.getValidFrom()) : new Date(0);
                Date toDate = version.getValidTo() != null ? format.parse(version.getValidTo())
                        : new Date(Long.MAX_VALUE);
                // validFrom must lie strictly before now, while validTo covers its whole day: a
                // validTo of today parses to this morning's midnight, which fails after(now) but
                // passes isSameDay.
                return fromDate.before(now) && (toDate.after(now) || DateUtils.isSameDay(toDate, now));
            }
        }
        return false;
    }

    public File addProtocolRecieptToMessage(File messageLocation, File protocolReceipt) throws IOException {
        // Delegates to ZipTool with the receipt as the only file to add and returns the zip file
        // it gives back.
        return ZipTool.addFilesToZip(messageLocation, new File[]{protocolReceipt});
    }

    /**
     * Returns the first problem found: ZIPFILE, INVALID_ATTACHMENT or GENERAL_ERROR while reading,
     * then MISSING_HEADER, INVALID_HEADER or MISSING_MESSAGE from the entry names, else NO_ERROR.
     */
    StatusCode checkMessageContents(String sedexId, File message, boolean withHeader) {
        Set<String> zipEntryNames = new HashSet<>();
        ZipFile zipFile = null;
        try {
            // This first open only tests that the file is a readable zip; it is closed at once in
            // the finally block.
            zipFile = new ZipFile(message);
        } catch (Exception ex) {
            return StatusCode.ZIPFILE;
        } finally {
            ZipFile.closeQuietly(zipFile);
        }
        BufferedInputStream bin = null;
        try {
            zipFile = new ZipFile(message);
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                bin = new BufferedInputStream(zipFile.getInputStream(entry));
                // When attachment validation is enabled for the adapter, every non-directory
                // entry, header and message included, must have content matching its extension.
                if (fileRepository.getShouldAttachmentsBeValidated(sedexId) && !entry.isDirectory() && !MimeTypeUtil
                        .checkFileExtensionAgainstFileContent(bin, entry.getName())) {
                    log.debug("checkMessageContents(): {} has invalid mime type", entry.getName());
                    return StatusCode.INVALID_ATTACHMENT;
                }
                // Names are collected for the header and message checks after the loop.
                zipEntryNames.add(entry.getName());
                // Each entry's stream is closed before the next is opened; the finally block
                // covers an early return or exception.
                IOUtils.closeQuietly(bin);
            }
        } catch (Exception e) {
            log.error("execption thrown while validating message", e);
            return StatusCode.GENERAL_ERROR;
        } finally {
            IOUtils.closeQuietly(bin);
            IOUtils.closeQuietly(zipFile);
        }

        // For example, a received message (withHeader true) holding only the message entry gives
        // MISSING_HEADER, and an outgoing one that contains the header gives INVALID_HEADER.
        if (withHeader && !zipEntryNames.contains(StatusCode.MessageType.HEADER_XML_NAME.getFileName())) {
            return StatusCode.MISSING_HEADER;
        } else if (!withHeader && zipEntryNames.contains(StatusCode.MessageType.HEADER_XML_NAME.getFileName())) {
            return StatusCode.INVALID_HEADER;
        } else if (!zipEntryNames.contains(StatusCode.MessageType.MESSAGE_XML_NAME.getFileName())) {
            return StatusCode.MISSING_MESSAGE;
        }
        return StatusCode.NO_ERROR;
    }

    /**
     * Returns the first schema failure among the zip entries in enumeration order, or no error
     * when every checked entry passes.
     */
    ValidationResult checkValid(String sedexId, File zipFile, Message message, DomainParameters domainParameters) throws IOException {

        try (ZipFile zip = new ZipFile(zipFile)) {
            // The domain is only used to find the message-process configuration for
            // shouldMessageBeValidated.
            Domain domain = domainRepository.findByName(domainParameters.getName());
            Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                String name = entry.getName();
                // Validate header or message only according to configured boolean
                if (name.equals(StatusCode.MessageType.HEADER_XML_NAME.getFileName()) || (name.startsWith(StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix())
                        && shouldMessageBeValidated(sedexId, zipFile, message.getMessageType(), message.getSubMessageType(), domain))) {
                    // The header is always validated; message entries, matched by name prefix,
                    // only when shouldMessageBeValidated agrees, which is asked anew for each such
                    // entry. The try-with-resources closes the zip on early return too.
                    ValidationResult validationResult = checkValidFile(sedexId, new InputSource(zip.getInputStream(entry)), name);
                    if (validationResult.isError()) return validationResult;
                }
            }
        }
        return ValidationResult.noError();
    }

    public ValidationResult checkValidFile(String sedexId, InputSource inputSource, String name) throws IOException {
        // Without a file, the second pass against the XSD in checkValidFile never runs.
        return checkValidFile(sedexId, inputSource, name, null);
    }

    /**
     * Determines if a message should be validated. If message-process.xml exists, the "message-validation" parameter is retrieved from it.
     * In case of a missing parameter or missing message-process.xml, a default value must be provided
     *
     * @param sedexId     - sedexId
     * @param zipFile     - the message file
     * @param messageType
     * @param subType
     * @param domain
     * @return - "message-validation" from message-process.xml or the default value
     */
    public boolean shouldMessageBeValidated(String sedexId, File zipFile, String messageType, String subType, Domain domain) {
        // The repository's per-adapter switch is the default; a "message-validation" value for
        // this message type and subtype in message-process.xml overrides it in either direction.
        boolean result = fileRepository.getShouldMessageBeValidated(sedexId);

        // check message-process.xml - if not exists use property only
        try {
            Configuration mandantConfig = messageProcessConfiguration.getConfiguration(sedexId, domain);
            Configuration msgConfig = messageProcessConfiguration.getMessageConfiguration(mandantConfig, messageType, subType);
            Boolean messageValidation = msgConfig.getBoolean("message-validation", null);
            if (messageValidation != null) {
                result = messageValidation;
            }
        } catch (IOException e) {
            log.info("could not get message-process.xml, will use default property for should.message.be.validated: {}, cause: {}", result, e.getMessage());
            log.debug("stacktrace", e);
        }

        return result;
    }

    public ValidationResult checkValidFile(String sedexId, InputSource inputSource, String name, File file) throws IOException {
        // Each call parses once with a new validating Xerces parser and a fresh ValidatorHandler,
        // so no validation state is shared between calls.
        final SAXParser parser = new SAXParser();
        ValidatorHandler handler = new ValidatorHandler();
        XMLCatalogResolver resolver = new XMLCatalogResolver();
        // With preferPublic, the catalog matches public identifiers before system identifiers.
        resolver.setPreferPublic(true);
        parser.setContentHandler(handler);
        parser.setErrorHandler(handler);
        // Schemas are resolved through the adapter's catalog file supplied by the repository.
        resolver.setCatalogList(new String[]{fileRepository.getCatalogXml(sedexId).toString()});
        try {
            // Dynamic validation makes Xerces validate only documents that declare a grammar;
            // schema validation and normalized values are on, and external general and parameter
            // entities are not loaded.
            parser.setFeature("http://xml.org/sax/features/validation", true);
            parser.setFeature("http://apache.org/xml/features/validation/dynamic", true);
            parser.setFeature("http://apache.org/xml/features/validation/schema", true);
            parser.setFeature("http://apache.org/xml/features/validation/schema/normalized-value", true);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setProperty("http://apache.org/xml/properties/internal/entity-resolver", resolver);
        } catch (SAXException e) {
            // A parser lacking these features is raised unchecked rather than returned as a
            // validation result.
            throw new RuntimeException("could not use the parser feature", e);
        }
        try {
            parser.parse(inputSource);
            // Any parser warning triggers a second pass against the XSD, which adds its errors to
            // the same handler; this reads the file from disk because the input source has already
            // been consumed.
            if (!StringUtils.isBlank(handler.getWarning()) && file != null && file.exists()) {
                validateAgainstXSD(file, sedexId, handler);
            }
            if (!handler.isValid()) {
                // The status code is derived from the entry name, and the result carries every
                // collected error message.
                return ValidationResult.error(StatusCode.getStatusCode(name, true), handler.getErrors());
            }
        } catch (SAXException ex) {
            // A parse that aborts with an exception yields the status code without error details.
            return ValidationResult.error(StatusCode.getStatusCode(name, true));
        }
        return ValidationResult.noError();
    }

    /**
     * Errors go to the given handler; any exception while building or running the validator is
     * printed and swallowed, so the caller sees only what was reported before it.
     */
    public void validateAgainstXSD(File file, String sedexId, ErrorHandler errorHandler) {
        try {
            SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

            // The schema location comes from the repository for fixed arguments and must be a URI
            // that converts to a local file.
            String schemaFileURI = fileRepository.getSchemaFile(sedexId, "10301", "eschkg");

            File schemaFile = new File(new URI(schemaFileURI));
            Schema xsdScheme = factory.newSchema(new StreamSource(schemaFile));
            Validator validator = xsdScheme.newValidator();

            // A namespace-aware parser, with external entities and external DTD loading switched
            // off, feeds the validator.
            SAXParserFactory parserFactory = SAXParserFactory.newNSInstance();
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // Namespace filter needed, so that content with a different namespace is also checked
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                SAXSource saxSource = new SAXSource(
                        new NamespaceFilter(parserFactory.newSAXParser().getXMLReader()),
                        new InputSource(in)
                );
                // With checkValidFile's handler, these errors join the same list and so decide
                // isValid.
                validator.setErrorHandler(errorHandler);
                validator.validate(saxSource, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces each element onto the namespace the schema expects before it reaches the validator;
     * local names, qualified names and attributes pass through unchanged.
     */
    protected static class NamespaceFilter extends XMLFilterImpl {

        /**
         * Namespace assigned by startElement to each element whose own URI differs.
         */
        String requiredNamespace = "http://www.steuerkonferenz.ch/xmlns/eschkg/1";

        public NamespaceFilter(XMLReader parent) {
            super(parent);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (!requiredNamespace.equals(uri)) {
                uri = requiredNamespace;
            }
            super.startElement(uri, localName, qName, attributes);
        }
    }

    public StatusCode checkAttachmentReferences(String sedexId, MessageContentHandler msgContentHandler,
                                                File messageLocation) throws IOException {
        // Without an entry name, only references are checked and attachment content is not opened.
        return checkAttachmentReferences(sedexId, msgContentHandler, messageLocation, null);
    }

    /**
     * Checks all attachments referenced in a message against its MIME type content.
     *
     * @param sedexId           The relevant SedexId
     * @param msgContentHandler The message contents
     * @param messageLocation   The file, containing the message
     * @param messageEntryName  the name of the message entry, or null
     * @return Returns NO_ERROR if all is fine and one of {@link StatusCode#ATTACHMENTS_NOT_REFERENCED}, {@link StatusCode#INVALID_ATTACHMENT}
     */
    public StatusCode checkAttachmentReferences(String sedexId, MessageContentHandler msgContentHandler,
                                                File messageLocation, String messageEntryName) throws IOException {
        // Starts as NO_ERROR; the helper may overwrite it with ATTACHMENTS_NOT_REFERENCED, and it
        // is returned only when the loop below finds no earlier problem.
        IndirectReference<StatusCode> result = new IndirectReference<>(StatusCode.NO_ERROR);
        List<String> zipAttachmentFileNames = ZipTool.getAttachmentEntries(messageLocation, messageEntryName);
        String messageType = msgContentHandler.getMessageType();
        // Nothing is checked when attachment validation is off for the adapter or the handler
        // gives no message type; the result is then NO_ERROR.
        if (fileRepository.getShouldAttachmentsBeValidated(sedexId) && messageType != null) {
            List<String> fileNames = checkAttachmentReferences(msgContentHandler, zipAttachmentFileNames, result);
            ZipFile zip = null;
            try {
                // The zip is opened only for a named message entry, so the content check below
                // runs only in that case.
                if (messageEntryName != null) {
                    zip = new ZipFile(messageLocation);
                }
                for (String fileName : zipAttachmentFileNames) {
                    // Every attachment in the zip must be referenced by the message: if it
                    // references a.pdf and the zip holds a.pdf and b.pdf, b.pdf makes this return
                    // ATTACHMENTS_NOT_REFERENCED.
                    if (!fileNames.contains(fileName)) {
                        log.debug("checkAttachmentReferences(): File {} in the zip not referenced in message",
                                fileName);
                        return StatusCode.ATTACHMENTS_NOT_REFERENCED;
                    }
                    // A referenced attachment must also have content matching its file extension,
                    // else INVALID_ATTACHMENT.
                    if (zip != null &&
                            fileRepository.getShouldAttachmentsBeValidated(sedexId) &&
                            !MimeTypeUtil.checkFileExtensionAgainstFileContent(zip.getInputStream(zip.getEntry(fileName)), fileName)) {
                        log.debug("checkMessageContents(): {} has invalid mime type in message {}", fileName, messageEntryName);
                        return StatusCode.INVALID_ATTACHMENT;
                    }
                }
            } finally {
                ZipFile.closeQuietly(zip);
            }
        }
        return result.getRef();
    }

    // Checks the referenced attachments' mime types and presence in the zip; returns the referenced file names
    private List<String> checkAttachmentReferences(MessageContentHandler msgContentHandler,
                                                   List<String> zipAttachmentsFileNames, IndirectReference<StatusCode> returned) {
        // Keeps going after a problem so that every referenced path ends up in the returned list,
        // which the caller compares with the zip entries.
        List<String> fileNames = new ArrayList<>();

        for (MessageContentHandler.MessageAttachment attachment : msgContentHandler.getAttachments()) {
            // check that attachment consists of same mime type
            String mimeType = attachment.getMimeType();
            for (String pathElement : attachment.getPathFileNames()) {
                String path = new String(pathElement.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                fileNames.add(path);
                // Only the subtype of the declared mime type is compared: "application/pdf" gives
                // "pdf", which must occur in the mime type derived from the path.
                String type = new MimeType(mimeType).getSubType();
                if (!MimeTypeUtil.getMostSpecificMimeType(path).contains(type)) {
                    // A mismatched type is reported with the same code as a missing reference.
                    returned.setRef(StatusCode.ATTACHMENTS_NOT_REFERENCED);
                }
                // Check that attachment is part of the zip file
                if (!zipAttachmentsFileNames.contains(path)) {
                    log.debug("checkAttachmentReferences(): File {} in the message not present in the zip", path);
                    returned.setRef(StatusCode.ATTACHMENTS_NOT_REFERENCED);
                }
            }
        }
        return fileNames;
    }

    /**
     * Collects the errors and the latest warning of one parse; checkValidFile reads them
     * afterwards, and validateAgainstXSD may add more errors to the same instance.
     */
    private class ValidatorHandler extends DefaultHandler {
        /**
         * Errors containing any of these texts are logged and dropped instead of counted.
         */
        private final String[] ignoredErrors = new String[]{
                "Not enough values specified for <unique> identity constraint specified for element"
        };

        private String warning;
        private final List<String> errors = new ArrayList<>();

        /**
         * Recoverable validation errors are recorded with their position appended, unless they
         * match an ignored text.
         */
        @Override
        public void error(SAXParseException exception) {
            String message = exception.getMessage() + " (" + exception.getLineNumber() + ":"
                    + exception.getColumnNumber() + ")";
            if (containsAny(message, ignoredErrors)) {
                log.debug("ignored error: {}", message);
            } else {
                log.debug("not valid " + message);
                errors.add(message);
            }
        }

        // Helper method to check if a string contains any of the search strings
        private boolean containsAny(String string, String[] searchStrings) {
            // A substring match, so an ignored text anywhere in the message suppresses it.
            for (String searchString : searchStrings) {
                if (StringUtils.contains(string, searchString)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Fatal errors are never filtered.
         */
        @Override
        public void fatalError(SAXParseException exception) {
            String message = exception.getMessage() + " (" + exception.getLineNumber() + ":"
                    + exception.getColumnNumber() + ")";
            log.debug("not valid " + exception.getMessage());
            errors.add(message);
        }

        /**
         * Only the latest warning is kept; checkValidFile uses its presence to decide on the
         * second XSD pass.
         */
        @Override
        public void warning(SAXParseException exception) {
            this.warning = exception.getMessage();
            log.debug("warning " + warning);
        }

        /**
         * Valid means error and fatalError recorded nothing.
         */
        public boolean isValid() {
            return errors.isEmpty();
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<String> getErrors() {
            return errors;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
        }

        public String getWarning() {
            return warning;
        }
    }


}
