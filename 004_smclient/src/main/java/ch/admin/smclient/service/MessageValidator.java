/*
 * Validates message zip archives and their XML before sending or after receiving: it checks the
 * archive's entries and attachment content types, validates the header and message XML against
 * schemas resolved through a per-sender XML catalog, and matches declared attachments against zip
 * entries. It also decides whether a message's type, version and recipient allow sending, and
 * classifies receipts by their numeric status code. validateMessage runs checkMessageContents and
 * calls checkValid only when that first check passes. Every schema check goes through the
 * four-argument checkValidFile, where a fresh SAX parser reports into a ValidatorHandler.
 * Repositories are obtained through ServicesUtil, and per-sender settings are read from
 * FileRepository whenever a check needs them.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.model.validate.message.Version;
import ch.admin.smclient.util.MimeTypeUtil;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ZipTool;

import eu.medsea.mimeutil.MimeType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.util.XMLCatalogResolver;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * When sending or receiveing messages this validator is called to check the content
 * of the zip. This validator does NOT check any data, like receiver id etc, this is done by
 * the Message model and parser.
 */
@Name("messageValidator")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class MessageValidator {
	
	/**
	 * Classification returned by isPositiveReceipt, derived from the receipt's numeric status
	 * code.
	 */
	public enum ReceiptType {
		SUCCESS, FATAL, ERROR, INFORMATION, UNKNOWN
	};
	
	@Logger
	Log log;

	public static final String ZIP_EXTENSION = ".zip";
	public static final String XML_EXTENSION = ".xml";
	static final String ATTACHMENTS = "attachments";
	
	/**
	 * Set only by the one-argument constructor; getFileRepository hands it with the name
	 * "fileRepository" to ServicesUtil.getComponent, so it may stay unset.
	 */
	private FileRepository fileRepository;
	/**
	 * Package-private with no setter here; getDomainRepository resolves it the same way as the
	 * file repository.
	 */
	DomainRepository domainRepository;
	
	public MessageValidator() {
	}

	/**
	 * Supplies the repository directly instead of relying on component lookup by name.
	 */
	public MessageValidator(FileRepository fileRepository) {
		this.fileRepository = fileRepository;
	}
	
	/**
	 * Validates zip file containing message and header xml (optional)
	 * 
	 * @param zip
	 * @param sending when false, a header xml is required in the zip
	 * @param domainParameters 
	 * @return
	 */
	public StatusCode validateMessage(String sedexId, File zip, boolean sending, Message message, DomainParameters domainParameters) throws IOException {
		// The flag is inverted because a header is required only for received messages: when
		// sending, withHeader is false, and a header entry in the zip then fails with
		// INVALID_HEADER.
		StatusCode checkMessageContents = checkMessageContents(sedexId, zip, !sending);
		if (checkMessageContents == StatusCode.NO_ERROR) {
			// Schema validation reopens the zip and runs only after the structural check passed,
			// so a broken archive reports its structural status instead of a parse error.
			checkMessageContents = checkValid(sedexId, zip, message, domainParameters);
		}
		return checkMessageContents;
	}

	/**
	 * Validates an envelope file
	 * 
	 * @param xmlFile
	 * @return
	 */
	public StatusCode validateEnvelope(String sedexId, File xmlFile) throws IOException {
		// This fixed name lets StatusCode.getStatusCode pick the envelope-specific code when
		// validation fails.
		String name = "envelope.xml";
		InputStream file = new BufferedInputStream(new FileInputStream(xmlFile));
		try {
			// No file is passed, so the XSD fallback in the four-argument checkValidFile is
			// skipped for envelopes.
			return checkValidFile(sedexId, new InputSource(file), name);
		} catch (IOException e) {
			log.info("i-0116 | could not parse the envelope file", e);
			// Only IOException reaches this point; SAX failures are already mapped to status codes
			// inside checkValidFile.
			return StatusCode.TESTBED_INVALID_SEDEX_ENVELOPE;
		} finally {
			IOUtils.closeQuietly(file);
		}
	}

	/**
	 * Returns true only when the message XML inside the receipt zip has a positiveReport under
	 * eventReport/report. Any parse or lookup exception is logged and yields false instead of
	 * propagating.
	 */
	public boolean isPositiveProtocolReceipt(File receiptLocation) throws IOException {
		Node node = null;
		try {
			Document parsedMessage = MessageParser.parseMessageFromZipFile(receiptLocation, StatusCode.MessageType.MESSAGE_XML_NAME);
			// get the nodes
			node = MessageParser.findNode(parsedMessage, "/ns:eventReport/ns:report/ns:positiveReport");
		} catch (Exception e) {
			log.info("i-0113 | protocol receipt '{0}' is not valid!", e, receiptLocation);
		}
		return node != null;
	}
	
	/**
	 * Maps the status code onto ReceiptType. Example: 100 gives SUCCESS, 250 or 550 FATAL, 404
	 * ERROR, 700 INFORMATION and 850 UNKNOWN. Any exception, such as a missing statusCode node or
	 * non-numeric text, also yields FATAL.
	 */
	public ReceiptType isPositiveReceipt(File messageLocation) throws IOException {
		String value = null;
		ReceiptType result;
		try {
			Document parsedMessage = MessageParser.parseMessage(messageLocation);
			// get the nodes
			Node node = MessageParser.findNode(parsedMessage, "/ns:receipt/ns:statusCode");
			// A missing statusCode node throws here; the catch below turns that into FATAL.
			value = node.getStringValue();
			
			int statusCode = Integer.parseInt(value);
			// Every value below 200 counts as success, negative numbers included.
			if (statusCode < 200) {
				result = ReceiptType.SUCCESS;
			} else if ((statusCode >= 200 && statusCode < 400) || (statusCode >= 500 && statusCode < 600)) {
				log.error("i-0113 |  receipt '{0}' show a permanent sedex error. StatusCode: {1}", messageLocation, statusCode);
				result = ReceiptType.FATAL;
			} else if (statusCode >= 400 && statusCode < 500) {
				log.info("i-0113 | receipt '{0}' show a sedex error. StatusCode: {1}", messageLocation, statusCode);
				result = ReceiptType.ERROR;
			} else {				
				// 600 to 799 is INFORMATION, and 800 and above is UNKNOWN. In both cases the
				// receipt file is deleted before returning.
				result = (statusCode >= 600 && statusCode < 800) ? ReceiptType.INFORMATION : ReceiptType.UNKNOWN;
				// information and unknown type receipts are deleted
				messageLocation.delete();
			}
			// This line is logged for every status code that parsed, not only for information
			// receipts.
			log.info("i-0113 | Information receipt {0}. StatusCode: {1}", messageLocation, statusCode);
		} catch (Exception e) {
			// A receipt that cannot be read is handled like a permanent error.
			result = ReceiptType.FATAL;
			log.info("i-0114 | sedex receipt '{0}' is not valid!", e, messageLocation);
		}
		return result;
	}

	/**
	 * check if the message is authorized and has a correct version to
	 * send to the participant.
	 * 
	 * @param message
	 * @throws Exception
	 */
	public boolean canSend(Message message) throws Exception {		
		// The root element's namespace URI is the version that checkIfVersionIsValid compares
		// against the message list.
		String ns = message.getParsedDocument().getRootElement().getNamespace().getURI();
		
		// A type 10301, subtype eschkg message without a namespace is checked under the fixed
		// namespace, the same one NamespaceFilter forces onto elements.
		if(StringUtils.isEmpty(ns) && "10301".equals(message.getMessageType()) && "eschkg".equals(message.getSubMessageType())) {
			ns = "http://www.steuerkonferenz.ch/xmlns/eschkg/1";
		}
		
		return canSend(message.getMandant().getSedexId(), ns, message.getMessageType(), message.getSubMessageType(), message.getRecipientId());
	}

	/**
	 * Checks if the document is valid to be sended to the recipient. This will check if the message is authorized and 
	 * the participant is authorized to allow sending.
	 * 
	 * @param version the namespace version of the message
	 * @param to the sedex id of the recipient
	 * @return
	 * @throws Exception
	 */
	private boolean canSend(String sedexId, String version, String type, String subType, String to) throws Exception {
		// Both checks run unconditionally so each failure is logged, even when the first one
		// already decides the result.
		boolean isMessageValid =  checkIfMessageIsValid(sedexId, version, type, subType);
		if (!isMessageValid) {
			log.warn("w-0101 | This version ({0}) of the message can no longer be send according to the message_list", version);
		}
		boolean canSendToParticipant = checkMessageParticipantsList(sedexId, type, subType, to);
		if (!canSendToParticipant) {
			log.warn("w-0102 | This sM-Client is not authorized to send message of type '{0}' subtype '{1}' to recipient '{2}'", type, subType, to);
		}
		return canSendToParticipant && isMessageValid;
	}

	/**
	 * Check if the sedex id of this sM-Client is in the list of the sedexIds
	 * allowed to send and the sedex id of the recipient is in the
	 * list allows to receive.
	 * 
	 * @param sedexId 	string with id of the own-sender id of this sm-client 
	 * @param type 		string with message-type of the message to verify against
	 * @param to 		string with the sedex-id of the recipient of the message
	 * @return 			true when both the specified recipient and this sender are both in the message-participant-list
	 * @throws DocumentException
	 */
	@SuppressWarnings("unchecked")
	boolean checkMessageParticipantsList(String sedexId, String type, String subType, String to) throws DocumentException {
		// The type and subtype are bound as XPath variables rather than concatenated into the
		// expression, so quotes in the values cannot change the query.
		XPath xpath = DocumentHelper.createXPath("/groups/group/message[@type = $type and @subtype = $subType]");
		SimpleVariableContext variables = new SimpleVariableContext();
		variables.setVariableValue("type", String.valueOf(type));
		variables.setVariableValue("subType", String.valueOf(subType));
		xpath.setVariableContext(variables);
		// Matches message elements in every group of this sender's participants list.
		List<Node> nodes = xpath.selectNodes(getFileRepository().getMessageParticipantsList(sedexId));
		
		boolean thisSexedIdInParticipantList = false;
		boolean toSexedIdInParticipantList = false;
		
		// Both flags accumulate across all matched groups. Example: the sender listed in group A
		// and the recipient in group B, both groups declaring the type, still gives true.
		for( Node node : nodes) {
			if(node != null) {
				Iterator<Element> iter = node.getParent().elementIterator("participant");
				while (iter.hasNext()) {
					Element element = iter.next();
					String sedexIdAttr = element.attributeValue("sedexId");
					
					// equals is called on the arguments, so a participant without a sedexId
					// attribute simply never matches.
					if(sedexId.equals(sedexIdAttr)) {
						thisSexedIdInParticipantList = true;
					}
					if(to.equals(sedexIdAttr)) {
						toSexedIdInParticipantList = true;
					}
				}
			}
		}
		
		boolean canSend = toSexedIdInParticipantList && thisSexedIdInParticipantList;
		// Only a missing sender is logged here; the caller logs its own warning when the overall
		// result is false.
		if (!thisSexedIdInParticipantList) {
			log.warn("w-0103 | adapter {0} is not allowed to send message with type {1} and subtype {2}", sedexId, type, subType);
		}
		return canSend;
	}

	/**
	 * This method finds out whether a message is still submittable giving the informations provided in
	 * the message-list. 
	 */
	boolean checkIfMessageIsValid(String sedexId, String version, String type, String subType) throws JAXBException, ParseException, DocumentException {
		// load resource 
		MessageDefinition message = getFileRepository().getMessageDefinition(sedexId, type, subType);
		
		// A type and subtype with no definition in the message list are never sendable.
		if(message == null) {
			return false;
		}
		
		List<Version> list = message.getVersion();
		
		// try to find the versions
		return checkIfVersionIsValid(version, list);
	}
	
	/**
	 * Will determine if a version number is allowed to be send
	 */
	private boolean checkIfVersionIsValid(String versionNumberFromMessage,
			List<Version> list) throws ParseException {
		// The first entry whose number equals the message version exactly decides the result;
		// later entries with the same number are not consulted.
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		for(Version version : list) {
			if (versionNumberFromMessage.equals(version.getNumber()) ) {
				// Missing bounds default to the epoch and the far future, so an open-ended version
				// stays valid. Parsed dates fall at midnight in the local zone: a validTo of
				// 31.12.2020 ends validity at the start of that day.
				Date fromDate = version.getValidFrom() != null ? format.parse(version.getValidFrom()) : new Date(0);
				Date toDate = version.getValidTo() != null ? format.parse(version.getValidTo()) : new Date(Long.MAX_VALUE);
				// Both comparisons are strict, so validity starts just after validFrom's midnight
				// and ends at validTo's midnight.
				return fromDate.before(now) && toDate.after(now);
			}
		}
		return false;
	}

	/**
	 * ZipTool appends the receipt as an extra entry of the message zip, and the file it returns is
	 * passed through.
	 */
	public File addProtocolRecieptToMessage(File messageLocation,
			File protocolReceipt) throws IOException {
		return ZipTool.addFilesToZip(messageLocation, new File[]{protocolReceipt});
	}

	/**
	 * Checks if the zip contains message, header and atachments content. Doesn't
	 * validate them.
	 * 
	 * @param message
	 * @param withHeader
	 * @return
	 */
	StatusCode checkMessageContents(String sedexId, File message, boolean withHeader) {
		// Entry names collected during the scan are used for the header and message presence rules
		// afterwards.
		Set<String> zipEntryNames = new HashSet<String>();
		ZipFile zipFile = null;
		try {
			// Opening with ZipFile only proves the archive's directory is readable; it is closed
			// at once and the entries are then read by streaming.
			zipFile = new ZipFile(message);
		} catch (Exception ex) {
			return StatusCode.ZIPFILE;
		} finally {
			try {
				zipFile.close();
			} catch (Exception e) {
			}
		}
		
		ZipArchiveInputStream zin = null;
		BufferedInputStream bin = null;
		try {
			zin = new ZipArchiveInputStream(new FileInputStream(message));
			ZipArchiveEntry entry = zin.getNextZipEntry();
			// The buffered wrapper is recreated for each entry so MimeTypeUtil reads the current
			// entry's bytes and not bytes buffered from the previous one.
			bin = new BufferedInputStream(zin);
			while (entry != null) {		
				// Content checking is a per-sender setting, read for every entry. Directories are
				// skipped, and the first file whose extension does not match its content aborts
				// with INVALID_ATTACHMENT.
				if(getFileRepository().getShouldAttachmentsBeValidated(sedexId)) {
					if(!entry.isDirectory() && !MimeTypeUtil.checkFileExtendsionAgainstFileContent(bin, entry.getName())) {
						log.debug("checkMessageContents(): {0} has invalid mime type", entry.getName());
						return StatusCode.INVALID_ATTACHMENT;
					}
				}
					
				// Full entry paths are recorded, directories included, so the presence checks
				// below need exact top-level names.
				zipEntryNames.add(entry.getName());
				entry = zin.getNextZipEntry();
				bin = new BufferedInputStream(zin);
			}
		} catch (Exception e) {
			log.error("execption thrown while validating message", e);
			return StatusCode.GENERAL_ERROR;
		} finally {
			IOUtils.closeQuietly(bin);
			IOUtils.closeQuietly(zin);
		}

		// Example: a received zip (withHeader true) without a header gives MISSING_HEADER, and a
		// zip being sent that contains one gives INVALID_HEADER. The message entry is checked only
		// after this rule.
		if (withHeader && !zipEntryNames.contains(StatusCode.MessageType.HEADER_XML_NAME.getFileName())) {
			return StatusCode.MISSING_HEADER;
		} else if (!withHeader && zipEntryNames.contains(StatusCode.MessageType.HEADER_XML_NAME.getFileName())) {
			return StatusCode.INVALID_HEADER;
		}
		if (!zipEntryNames.contains(StatusCode.MessageType.MESSAGE_XML_NAME.getFileName())) {
			return StatusCode.MISSING_MESSAGE;
		}
		return StatusCode.NO_ERROR;
	}

	/**
	 * Checks validation of header and message xmls against schemas.
	 * 
	 * @param zipFile
	 */
	@SuppressWarnings("unchecked")
	StatusCode checkValid(String sedexId, File zipFile,
			Message message, DomainParameters domainParameters) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		// The domain selects the message-process configuration that shouldMessageBeValidated
		// consults for the message entry.
		Domain domain = getDomainRepository().findByName(domainParameters.getName());

		try {
			Enumeration<ZipArchiveEntry> entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				ZipArchiveEntry entry = entries.nextElement();
				String name = entry.getName();
	
				// The header is always validated, but the message XML only when configuration
				// enables it, and other entries such as attachments are ignored. The first failing
				// entry returns at once, so the entry order in the zip decides which status is
				// reported when both fail.
				if(name.equals(StatusCode.MessageType.HEADER_XML_NAME.getFileName()) || 
						(name.equals(StatusCode.MessageType.MESSAGE_XML_NAME.getFileName()) && shouldMessageBeValidated(sedexId, zipFile, message.getMessageType(), message.getSubMessageType(), domain))) {	
					// Each entry gets its own parser and handler through checkValidFile. No file
					// is passed, so the XSD fallback is skipped.
					StatusCode status = checkValidFile(sedexId, new InputSource(zip.getInputStream(entry)), name);
					if (status != StatusCode.NO_ERROR) {
						return status;
					}
				}
			}
		} finally {
			zip.close();
		}
		return StatusCode.NO_ERROR;
	}
	
	public StatusCode checkValidFile(String sedexId, InputSource inputSource, String name)
	throws IOException {
		// A null file disables the second, XSD-based pass.
		return checkValidFile(sedexId, inputSource, name, null);
	}	

	/**
	 * Checks if message should be validated for given message type. First looks into the
	 * message-process.xml if there's a message configuration. If there's no configuration of for the
	 * message, the global property will be used.
	 */
	public boolean shouldMessageBeValidated(String sedexId, File zipFile, String messageType, String subType, Domain domain) {
		// The sender's global setting is the default; a message-validation boolean in the
		// per-message configuration overrides it. An IOException while reading configuration keeps
		// the default.
		boolean result = getFileRepository().getShouldMessageBeValidated(sedexId);
		MessageProcessConfiguration config = getMessageProcessConfiguration();
		try {
			Configuration mandantConfig = config.getConfiguration(sedexId, domain);
			Configuration msgConfig = config.getMessageConfiguration(mandantConfig, messageType, subType);
			// The null default distinguishes an absent key from an explicit false.
			Boolean messageValidation = msgConfig.getBoolean("message-validation", null);
			if(messageValidation != null) {
				result = messageValidation;
			}
		} catch (IOException e) {
			log.info("could not get message-process.xml, will use default property for should.message.be.validated: {1}. cause:{0}", e.getMessage(), result);
			log.debug("stacktrace", e);
		}
		return result;
	}
	
	private MessageProcessConfiguration getMessageProcessConfiguration() {
		MessageProcessConfiguration config = null;
		try {
			// Outside a component context the lookup throws IllegalStateException, and an
			// unmanaged instance is used instead.
			config = (MessageProcessConfiguration) Component.getInstance("messageProcessConfiguration");
		} catch(IllegalStateException e) {
			// this is OK in test...
			log.debug("OK in test", e);
			return new MessageProcessConfiguration();
		}
		return config;
	}

	public StatusCode checkValidFile(String sedexId, InputSource inputSource, String name, File file) throws IOException {
		// A new parser and handler per call keep the errors and warnings of one document from
		// affecting another.
		SAXParser parser = new SAXParser();
		ValidatorHandler handler = new ValidatorHandler();
		
		XMLCatalogResolver resolver = new XMLCatalogResolver();
		// With prefer-public, the catalog's public-identifier entries take precedence when
		// resolving schema references against the sender's catalog file.
		resolver.setPreferPublic(true);

		// prepare the xml parser so that the xsds are referenced
		parser.setContentHandler(handler);
		parser.setErrorHandler(handler);
		resolver.setCatalogList(new String[]{getFileRepository().getCatelogXml(sedexId).toString()});
		try {
			// These features turn on DTD and schema validation, dynamic mode (validate only when a
			// grammar is found) and normalized schema values. External general and parameter
			// entities and external DTD loading are turned off, and schemas are resolved through
			// the catalog resolver.
			parser.setFeature("http://xml.org/sax/features/validation", true);
			parser.setFeature("http://apache.org/xml/features/validation/dynamic", true);
			parser.setFeature("http://apache.org/xml/features/validation/schema", true);
			parser.setFeature("http://apache.org/xml/features/validation/schema/normalized-value", true);
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.setProperty("http://apache.org/xml/properties/internal/entity-resolver", resolver);
		} catch (SAXException e) {
			// An unsupported feature is a setup problem, not a property of the document, so it
			// surfaces as an unchecked exception.
			throw new RuntimeException("could not use the parser feature", e);
		}
		// do the validation
		try {
			parser.parse(inputSource);
			// A warning from the first pass triggers a second validation of the file against the
			// fixed 10301/eschkg schema. It reuses the same handler, so errors found there also
			// mark the result invalid. This happens only for an existing file.
			if (!StringUtils.isBlank(handler.getWarning()) && file != null && file.exists()) {
					validateAgainstXSD(file, sedexId, handler);
			}
			if (!handler.isValid()) {
				// The entry name selects the specific failure code, for example for the header or
				// the message XML.
				return StatusCode.getStatusCode(name, true);
			}
		} catch (SAXException ex) {
			// A fatal parse error may also be thrown, and it maps to the same name-based code.
			return StatusCode.getStatusCode(name, true);
		}
		return StatusCode.NO_ERROR;
	}
	
	public void validateAgainstXSD(File file, String sedexId, ErrorHandler errorHandler) {
		InputStream in = null;
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// The schema is chosen by the fixed type 10301 and subtype eschkg, whatever the file's
			// own type.
			String schemaFileURI = getFileRepository().getSchemaFile(sedexId, "10301", "eschkg");
			File schemaFile = new File(new URI(schemaFileURI));
			Schema xsdScheme = factory.newSchema(schemaFile);
			Validator validator = xsdScheme.newValidator();
			
			XMLReader reader = XMLReaderFactory.createXMLReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			in = new FileInputStream(file);
			// The filter moves every element into the schema's namespace, so a document written
			// without a namespace can still validate against the namespaced schema.
			SAXSource saxSource = new SAXSource(new NamespaceFilter(reader), new InputSource(in));
			validator.setErrorHandler(errorHandler);
			// ValidatorHandler records errors without throwing, so validation continues and every
			// problem lands in the handler's state.
			validator.validate(saxSource, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	/**
	 * Forces every element into the eschkg namespace.
	 */
	protected static class NamespaceFilter extends XMLFilterImpl {
		/**
		 * Only element namespaces are rewritten; attribute namespaces and qualified names pass
		 * through unchanged.
		 */
		String requiredNamespace = "http://www.steuerkonferenz.ch/xmlns/eschkg/1";

		public NamespaceFilter(XMLReader xmlReader) {
			super(xmlReader);
		}

		/**
		 * Each element is forwarded in the required namespace, with its local name, qName and
		 * attributes untouched.
		 */
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (uri != requiredNamespace)
				uri = requiredNamespace;
			super.startElement(uri, localName, qName, attributes);	
		}
	}
	
	/**
	 * Requires a one-to-one match between the header's declared attachment paths and the
	 * attachment entries in the zip, and checks that each declared document format fits its file
	 * name.
	 */
	public StatusCode checkAttachmentReferences(String sedexId, Document parsedDocument,
			File messageLocation) throws IOException {
		
		// ZipTool supplies the attachment entry names; these are compared with the declared paths
		// by exact, case-sensitive string match.
		List<String> zipAttachmentFileNames = ZipTool.getAttachmentEntries(messageLocation);
		Element messageType = (Element) MessageParser.findNode(parsedDocument, "//ns:header/ns:messageType");
		// The whole check is skipped, returning NO_ERROR, when attachment validation is off for
		// the sender, the header has no messageType, or the repository treats that type as an
		// update message.
		if(getFileRepository().getShouldAttachmentsBeValidated(sedexId) && messageType != null && !getFileRepository().isUpdateMessage(sedexId, messageType.getTextTrim())) {
			List<Element> attachments = MessageParser.findNodes(parsedDocument, "//ns:header/ns:attachment");
			List<String> fileNames = new ArrayList<String>();
			for(Element attachment : attachments) {
				String mimeType = attachment.elementText("documentFormat");
				List<Element> paths = MessageParser.findNodes(attachment, "ns:file"); 
				for(Element pathElement : paths) {
					String path = new String(pathElement.elementText("pathFileName").getBytes("UTF8"), "UTF8");
					fileNames.add(path);
					// check if attachment ending corresponds with the declared document format
					String type = new MimeType(mimeType).getSubType();
					if(!MimeTypeUtil.getMostSpecificMimeType(path).contains(type)) {
						return StatusCode.ATTACHMENTS_NOT_REFERENCED;
					}
					// check if file exists in zip
					if(!zipAttachmentFileNames.contains(path)) {
						log.debug("checkAttachmentReferences(): File {0} in the message not present in the zip", path);
						return StatusCode.ATTACHMENTS_NOT_REFERENCED;
					}
				}
			}
			// Reverse direction: every attachment entry in the zip must also be declared in the
			// header.
			for(String fileName : zipAttachmentFileNames) {
				if(!fileNames.contains(fileName)) {		
					log.debug("checkAttachmentReferences(): File {0} in the zip not referenced in message", fileName);
					return StatusCode.ATTACHMENTS_NOT_REFERENCED;
				}
			}
		}
		return StatusCode.NO_ERROR;
	}
	
	/**
	 * Collects the outcome of one validation run. Errors and fatal errors store the latest message
	 * with line and column and clear valid; warnings are stored but never affect validity.
	 */
	private class ValidatorHandler extends DefaultHandler {
		private boolean valid = true;
		private String message;
		/**
		 * Only the latest warning is kept; any non-blank value triggers the XSD fallback in
		 * checkValidFile.
		 */
		private String warning;

		public void error(SAXParseException exception) throws SAXException {
			message = exception.getMessage() + " (" + exception.getLineNumber() + ":" + exception.getColumnNumber() + ")";
			log.debug("not valid " + message);
			valid = false;
		}

		public void fatalError(SAXParseException exception)
				throws SAXException {
			message = exception.getMessage() + " (" + exception.getLineNumber() + ":" + exception.getColumnNumber() + ")";
			log.debug("not valid " + exception.getMessage());
			valid = false;
		}

		public void warning(SAXParseException exception) throws SAXException {
			this.warning = exception.getMessage();
			log.debug("warning " + warning);
		}

		public boolean isValid() {
			return valid;
		}

		public String getMessage() {
			return message;
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
		}

		public String getWarning() {
			return warning;
		}
	}
	
	/**
	 * ServicesUtil receives the field, which may be unset, together with the component name.
	 */
	private FileRepository getFileRepository() {
		return ServicesUtil.getComponent(fileRepository, "fileRepository");
	}
	
	DomainRepository getDomainRepository() {
		return ServicesUtil.getComponent(domainRepository, "domainRepository");
	}
}
