/*
 * Turns an ELM ZIP into a Message: parseMessage opens the archive, extractFileToParse picks the
 * envelope or the single data XML, a SAX reader with external entities and DTDs off builds the
 * document, and namespace-independent XPath lookups fill sender, id, date, action, test flag and
 * subtype. The subtype comes from the file name, else the Domain element, else LA, and setSubject
 * derives the subject from it, so the subtype must be set first. The send path wraps the result in
 * a one-entry map keyed by recipient and may force the subtype to qst; the receive path sets the
 * recipient to "us". Static helpers build ZIPs and read a municipality id from file names.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Contains methods to parse and create ELM messages.
 *
 * <p>An ELM ZIP file contains a single XML.
 */
public class ElmMessageProducer implements MessageProducer {

  //  a logger using slf4j
  private static final Logger log = LoggerFactory.getLogger(ElmMessageProducer.class);

  public static final String FULL_MARK = "MIXD";
  public static final String SPLITTED_MARK = "SPLT";

  public static final String ORIGINAL_VAR_NAME = "originalFile";
  public static final String MSG_TYPE = "elm";
  /**
   * Matched case-insensitively against the file name when sending; since "Tax" is contained in
   * every Tax* file fragment, such names keep their subtype.
   */
  public static final String MSG_PREFIX = "Tax";

  public static final String MSG5_PREFIX = "Tax5";

  public static final String MSGORD5_PREFIX = "ORD5";

  public static final String MSG_TUC5_PREFIX = "TUC5";
  public static final String SUBSTITUTION_ACTION = "3";

  /**
   * Group 1 captures one or two alphanumeric tokens after the numeric part, so "data_42_ABC_7.zip"
   * yields "ABC_7".
   */
  private final Pattern ELM_QST_ABRECHNUNG_FILENAME_PATTERN =
      Pattern.compile("data_\\d+_([a-zA-Z0-9]+_?[a-zA-Z0-9]*)\\.(xml|zip)");

  /**
   * Used when neither the file name nor the Domain element identifies a domain.
   */
  private static final ElmDomains ELM_FALLBACK_Domain = ElmDomains.LA;
  private static final ElmDomains ELM_FALLBACK_Domain5 = ElmDomains.LA5;

  private final DomainParameters myDomain = DomainParameters.ELM;

  @Override
  public boolean canHandle(String processName) {
    // True for either the send or the receive process name of the ELM domain parameters; any other
    // name gives false.
    boolean result = false;
    if (myDomain.getSendProcessName().equals(processName)) {
      result = true;
    }
    if (myDomain.getReceiveProcessName().equals(processName)) {
      result = true;
    }
    return result;
  }

  /**
   * Parse the given messageFile and validate the content.
   *
   * @param messageFile the file to parse.
   * @param showMessageFields {@code true} parses the XML entry instead of the envelope.
   * @return a Map with an entry for any {@link Message}.
   */
  public Map<String, Message> parseMessageToSend(File messageFile, boolean showMessageFields) {
    Message message = parseMessage(messageFile, showMessageFields);
    message.setMessageType(MSG_TYPE);
    // Unless the subtype is tuc5 or ord5 or the file name contains "tax" in any case, the subtype
    // is forced to qst: "data_1_x.zip" with a TAC Domain element is sent as qst, not txb.
    if (!message.getSubMessageType().equals(ElmDomains.UC5.getSmcSubtype())
        && !message.getSubMessageType().equals(ElmDomains.ORD5.getSmcSubtype())
        && !StringUtils.containsIgnoreCase(messageFile.getName(), MSG_PREFIX)) {
      message.setSubMessageType(ElmDomains.QST.getSmcSubtype());
    }
    // Called again because the subtype may have changed above and the subject embeds its display
    // name.
    setSubject(message);
    Map<String, Message> result = new HashMap<>(1);
    // Recipient and sender are read from the same node, so the key is the sender id.
    result.put(message.getRecipientId(), message);
    return result;
  }

  /**
   * Parse the given messageFile and validate the content.
   *
   * @param messageFile the file to parse.
   * @return a Map with an entry for any {@link Message}.
   */
  @Override
  public Map<String, Message> parseMessageToSend(File messageFile) {
    return parseMessageToSend(messageFile, false);
  }

  public static Document parseMessageFromZipFile(File zipFile) throws IOException {
    return parseMessageFromZipFile(zipFile, false);
  }

  /**
   * Creates a {@link Document} out of a given ZIP {@link File} which contains an ELM message in
   * XML.
   *
   * @param messageFile the ZIP file to be parsed.
   * @param showMessageFields if {@code true} the XML entry is parsed instead of the envelope.
   * @return a parsed {@link Document}.
   * @throws IOException declared for callers; parse failures are thrown as RuntimeException.
   */
  public static Document parseMessageFromZipFile(File messageFile, boolean showMessageFields)
      throws IOException {
    // A fresh instance suffices since parsing reads no injected state.
    ElmMessageProducer elmMessageProducer = new ElmMessageProducer();
    Map<String, Message> parseMessageToSend =
        elmMessageProducer.parseMessageToSend(messageFile, showMessageFields);
    if (parseMessageToSend.isEmpty()) {
      return null;
    }
    // The map holds exactly one entry, so the first value is the only message.
    return parseMessageToSend.values().iterator().next().getParsedDocument();
  }

  @Override
  public Message parseReceivedMessage(File messageFile) throws IOException {
    Message result = parseMessage(messageFile);
    // Overrides the id that parseMessage copied from the sender node.
    result.setRecipientId("us");
    result.setMessageLocation(messageFile);
    return result;
  }

  /**
   * Parse the given messageFile and validate the content.
   *
   * @param zipFileLocation path of the file to parse.
   * @return the produced message
   */
  Message parseMessage(File zipFileLocation, boolean showMessageFields) {
    SAXReader reader = new SAXReader();
    // the message comes from outside, so external entities and DTDs are not loaded
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (SAXException e) {
      throw new IllegalStateException("could not configure the XML parser", e);
    }
    // Checked before opening, so non-ZIP input fails with IllegalArgumentException rather than a
    // ZIP read error.
    if (!ZipTool.isZipFile(zipFileLocation)) {
      throw new IllegalArgumentException("ZIP file expected");
    }
    Document doc = null;

    // Try-with-resources closes the entry stream and the archive after reading; the document is
    // fully built in memory by then.
    try (ZipFile zipFile = ZipFile.builder().setFile(zipFileLocation).get();
        InputStream inputStream = extractFileToParse(zipFile, showMessageFields)) {
      doc = reader.read(inputStream);
    } catch (DocumentException e) {
      // Both failures leave as unchecked RuntimeException, so none of them surfaces as the
      // IOException callers declare.
      throw new RuntimeException("could not parse the message", e);
    } catch (IOException e) {
      throw new RuntimeException("Open the ZipFile failed.", e);
    }

    Message result = new Message(zipFileLocation);

    Node senderIdNode = getSenderIdNode(doc);
    // The recipient is read from the same node as the sender, so both ids are equal until a caller
    // overrides one.
    Node receiverIdNode = senderIdNode;
    Node dateSentNode = MessageParser.findNode(doc, "//*[local-name()='TransmissionDate']");
    Node testNode = MessageParser.findNode(doc, "//*[local-name()='TestCase']");
    Node substitutionNode = MessageParser.findNode(doc, "//*[local-name()='SubstitutionMapping']");
    Node domainNode = MessageParser.findNode(doc, "//*[local-name()='Domain']");

    // The document must yield a sender node and a TransmissionDate node; a missing one fails here
    // with NullPointerException.
    result.setSenderId(StringUtils.strip(senderIdNode.getText()));
    result.setRecipientId(StringUtils.strip(receiverIdNode.getText()));

    result.setMessageId(getMessageId(doc, zipFileLocation));
    DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
    // The ISO parser accepts a date alone or a date-time with optional fraction and offset.
    result.setMessageDate(parser.parseDateTime(StringUtils.strip(dateSentNode.getText())).toDate());
    // Presence alone decides action and test flag; the text of SubstitutionMapping and TestCase is
    // never read.
    result.setAction(substitutionNode != null ? SUBSTITUTION_ACTION : "1");
    result.setTestDeliveryFlag(
        (testNode != null) ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
    result.setParsedDocument(doc);

    result.setMessageType(MSG_TYPE);
    // Must precede setSubject, which looks up the display name by this subtype.
    result.setSubMessageType(subtypeFromFilenameOrDomainNode(zipFileLocation, domainNode));
    setSubject(result);

    return result;
  }

  private String subtypeFromFilenameOrDomainNode(File zipFileLocation, Node domainNode) {
    ElmDomains fromFilename = ElmDomains.fromFilename(zipFileLocation.getName());
    ElmDomains fromNode = null;
    if (domainNode != null) {
      // Stripped text with the case-insensitive fallback of fromSwissdecDomain; an unknown value
      // gives null and leads to the LA fallback.
      fromNode = ElmDomains.fromSwissdecDomain(StringUtils.strip(domainNode.getText()));
    }

    // The file name wins over the Domain element: "x_Tax5.zip" with Domain TAS gives la5, not
    // qst5.
    if (fromFilename != null) {
      return fromFilename.getSmcSubtype();
    }

    String smcSubtype = "";
    if (fromNode != null) {
      smcSubtype = fromNode.getSmcSubtype();
    } else {
      // The fallback is la regardless of the message version.
      smcSubtype = ELM_FALLBACK_Domain.getSmcSubtype();
    }

    return smcSubtype;
  }

  /**
   * Parse the given messageFile and validate the content.
   *
   * @param messageFile name of the file to parse.
   * @return the produced message
   */
  Message parseMessage(File messageFile) throws IOException {
    return parseMessage(messageFile, false);
  }

  /**
   * With showMessageFields false, the entry named exactly like the envelope is returned as soon as
   * it is met, otherwise exactly one data XML must exist. With showMessageFields true, the last
   * data XML found is returned, however many there are.
   */
  private InputStream extractFileToParse(ZipFile zipFile, boolean showMessageFields)
      throws IOException {
    Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();
    int xmlEntryCount = 0;
    ZipArchiveEntry xmlZipEntry = null;
    while (entries.hasMoreElements()) {
      ZipArchiveEntry zipEntry = entries.nextElement();
      // A data XML ends with the envelope extension, compared in lower case, and its name contains
      // neither the error file's nor the envelope's base name.
      if (zipEntry.getName().toLowerCase().endsWith(StatusCode.MessageType.ELM_ENVELOPE.getExtension())
          && !zipEntry.getName().contains(StatusCode.MessageType.ERROR_XML_NAME.getFileNameNoSuffix())
          && !zipEntry
              .getName()
              .contains(StatusCode.MessageType.ELM_ENVELOPE.getFileNameNoSuffix())) {
        xmlEntryCount++;
        xmlZipEntry = zipEntry;
      }
      if (zipEntry.getName().equals(StatusCode.MessageType.ELM_ENVELOPE.getFileName()) && !showMessageFields) {
        return zipFile.getInputStream(zipEntry);
      }
    }
    // Reached without an envelope: zero or several data XMLs fail, exactly one is returned.
    if ((xmlEntryCount != 1 && !showMessageFields) || xmlZipEntry == null) {
      throw new IOException("ELM ZIP is empty or contains no envelope");
    }
    return zipFile.getInputStream(xmlZipEntry);
  }

  /**
   * The subtype must map to an ElmDomains constant, else the lookup gives null and the display
   * name call fails; qst with sender 1234 gives "Quellensteuer Abrechnung - 1234".
   */
  private void setSubject(Message result) {
    ElmDomains swissdecDomain = ElmDomains.fromSmcSubtype(result.getSubMessageType());
    result.setSubject(swissdecDomain.getDisplayName() + " - " + result.getSenderId());
  }

  /**
   * Returns the message id of the xml document. If no message id can be found the file name will be
   * returned.
   *
   * @param doc the parsed xml document
   * @param xmlFile the file the document was read from
   * @return the message id
   */
  public String getMessageId(Document doc, File xmlFile) {
    Node msgIdNode = MessageParser.findNode(doc, "//*[local-name()='DeclarationID']");
    Matcher qstAbrechnungMatcher = ELM_QST_ABRECHNUNG_FILENAME_PATTERN.matcher(xmlFile.getName());

    String result;
    // Sources in order: DeclarationID text, then for "data_" names the regex token, then the part
    // after the last underscore, then the name without extension. "data_42_ABC_7.zip" gives
    // "ABC_7" via the regex where the underscore rule alone would give "7"; "data_1_x-y.zip" fails
    // the regex and gives "x-y"; "foo.zip" gives "foo".
    if (msgIdNode != null) {
      result = StringUtils.strip(msgIdNode.getText());
    } else if (xmlFile.getName().startsWith("data_")) {
      String name = xmlFile.getName();
      if (qstAbrechnungMatcher.matches()) {
        result = qstAbrechnungMatcher.group(1);
      } else {
        result = name.substring(name.lastIndexOf("_") + 1, name.lastIndexOf("."));
      }
      log.debug("No declaration id found in xml document. Use filename {} as messageId", result);
    } else {
      result = FilenameUtils.removeExtension(xmlFile.getName());
      log.debug("No declaration id found in xml document. Use filename {} as messageId", result);
    }

    return result;
  }

  private Node getSenderIdNode(Document doc) {
    // Tries HR-RC-Name inside SalaryDeclaration, UID-BFS, InstitutionName and CantonID in that
    // order, keeping the first with non-blank text; if all fail the last lookup is returned, which
    // may be null or blank.
    Node senderIdNode =
        MessageParser.findNode(doc, "//*[local-name()='SalaryDeclaration']//*[local-name()='HR-RC-Name']");
    if (senderIdNode == null || StringUtils.isBlank(senderIdNode.getText())) {
      senderIdNode = MessageParser.findNode(doc, "//*[local-name()='UID-BFS']");
    }
    if (senderIdNode == null || StringUtils.isBlank(senderIdNode.getText())) {
      senderIdNode = MessageParser.findNode(doc, "//*[local-name()='InstitutionName']");
    }
    if (senderIdNode == null || StringUtils.isBlank(senderIdNode.getText())) {
      senderIdNode = MessageParser.findNode(doc, "//*[local-name()='CantonID']");
    }

    return senderIdNode;
  }

  /**
   * Creates a new ZIP file in the same directory as messageLocation an returns it.
   *
   * @param messageLocation file name of the file to add to ZIP.
   * @return the new ZIP file.
   * @throws IOException if creation of ZIP file fails
   */
  public static File createZipFile(File messageLocation) throws IOException {
    return createZipFile(messageLocation, messageLocation);
  }

  /**
   * Creates a new ZIP file in the same directory as baseName an returns it.
   *
   * @param baseName file whose directory and name (without extension) are used for the ZIP file.
   * @param fileToZip file to put in the ZIP file.
   * @return the new ZIP file.
   * @throws IOException if creation of ZIP file fails
   */
  public static File createZipFile(File baseName, File fileToZip) throws IOException {
    // The ZIP takes baseName's directory and name with the extension replaced, so out/a.xml gives
    // out/a.zip; baseName must have a parent directory, as dir is dereferenced.
    String name = FilenameUtils.removeExtension(baseName.getName()) + ".zip";
    File dir = baseName.getParentFile();
    File zipFile = new File(dir, name);
    List<File> filesInZip = new ArrayList<>(1);
    filesInZip.add(fileToZip);

    ZipTool.createZipFile(zipFile, filesInZip, dir.getAbsolutePath());

    return zipFile;
  }

  /**
   * Checks if the given file name contains a valid municipality id, gives {@code null} otherwise.
   *
   * @param fileName to be checked for municipality id.
   * @return municipality id or {@code null} if none could be found
   */
  public static String getMunicipalityId(String fileName) {
    // The third underscore-separated part is taken when it has four characters, digits or not;
    // otherwise the first part of exactly four digits wins, so "ELM_x_12_3456_a.zip" gives "3456".
    // With no such part the third part is returned unchanged, so null comes only from names with
    // fewer than three parts.
    String[] split = fileName.split("_");
    if (split.length < 3) {
      return null;
    }
    String result = split[2];

    if (result.length() != 4) {
      for (String string : split) {
        if (string.length() == 4 && NumberUtils.isDigits(string)) {
          result = string;
          break;
        }
      }
    }
    return result;
  }

  @Override
  public boolean isProtocolReceipt(Message message) {
    // ELM messages are never treated as protocol receipts.
    return false;
  }
}
