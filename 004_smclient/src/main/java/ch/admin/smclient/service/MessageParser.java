/*
 * Reads message XML with dom4j, either straight from a file or from the entry of a message zip
 * whose base name matches a message type, and answers XPath questions on the result. Each reader
 * has external entity and DTD loading switched off before it parses. All lookups end in the
 * private findNode, which binds the prefix "ns" to the namespace of the element or root element
 * searched, so every expression passed in must write its element names with "ns:". Parse errors
 * and XPath errors both reach the caller as IOException.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.util.KeepDocumentElementHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom4j.Dom4jXPath;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.xml.sax.SAXException;

public class MessageParser {

  private static final LogProvider log = Logging.getLogProvider(MessageParser.class);

  /**
   * The "ns" prefix in these expressions is bound by findNode, and a single-node lookup returns
   * only the first node the union selects.
   */
  public static final String HEADER_NODE_XPATH = "//ns:header | //ns:reportHeader | //ns:receipt";
  public static final String CONTENT_NODE_XPATH = "//ns:content | //ns:report";

  /**
   * @throws IOException if the zip file does not contain the file of the given type
   */
  public static Document parseMessageFromZipFile(File zipFile, StatusCode.MessageType type) throws IOException {
    return parseMessageFromZipFile(zipFile, type, false);
  }

  /**
   * @param readAll if false, only the header element is kept
   * @throws IOException if the zip file does not contain the file of the given type
   */
  public static Document parseMessageFromZipFile(File zipFile, StatusCode.MessageType type, boolean readAll) throws IOException {
    // The zip is closed in the outer finally on every path, including the early return of a parsed
    // document and the not-found exception.
    ZipFile zip = new ZipFile(zipFile);
    try {
      SAXReader reader = new SAXReader();
      disableExternalEntities(reader);
      // The handler is set before any read, so it governs the one parse done below.
      if (!readAll) {
        KeepDocumentElementHandler keepHeaderHandler = new KeepDocumentElementHandler();
        keepHeaderHandler.getKeepers().add("header");
        reader.setDefaultHandler(keepHeaderHandler);
      }

      @SuppressWarnings("unchecked")
      Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
      while (entries.hasMoreElements()) {
        ZipArchiveEntry entry = entries.nextElement();
        // Only the base name is compared, so an entry stored as "a/b/x.xml" matches a type whose
        // file name is "x.xml"; the first matching entry is parsed and later ones are never read.
        String name = FilenameUtils.getName(entry.getName());
        if (type.getFileName().equals(name)) {
          InputStream inputStream = null;
          try {
            inputStream = zip.getInputStream(entry);
            return reader.read(inputStream);
          }
          catch (DocumentException e) {
            throw new IOException("could not parse the message", e);
          }
          finally {
            IOUtils.closeQuietly(inputStream);
          }
        }
      }
      // Reached only when no entry name matched; a matching entry that fails to parse throws above
      // instead.
      throw new IOException("message zip file does not contain " + type.getFileName());
    } finally {
      zip.close();
    }
  }

  /**
   * @return never null
   * @throws IOException
   */
  static Document parseHeaderFromZipFile(File zipFile) throws IOException {
    return parseMessageFromZipFile(zipFile, StatusCode.MessageType.HEADER_XML_NAME);
  }

  /**
   * @return never null
   * @throws IOException
   */
  static Document parseMessage(File messageLocation) throws IOException {
    // A FileNotFoundException from opening the file escapes before the try, so it is not wrapped;
    // only parse errors become the "could not parse" IOException.
    SAXReader reader = new SAXReader();
    disableExternalEntities(reader);
    InputStream inputStream =
        new BufferedInputStream(new FileInputStream(messageLocation));
    try {
      return reader.read(inputStream);
    } catch (DocumentException e) {
      throw new IOException("could not parse the message", e);
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  // keeps the parser from resolving external entities and DTDs
  private static void disableExternalEntities(SAXReader reader) {
    // All three features share one try, so if the SAX parser rejects one, the later ones are not
    // set; parsing still goes ahead, with only a warning logged.
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (SAXException e) {
      log.warn("could not disable external entities", e);
    }
  }

  /**
   * @param parsedDocument parsed document
   * @return the path file names of all attachments
   * @throws IOException
   */
  static List<String> getAttachedFileList(Document parsedDocument) throws IOException {
    List<String> fileNames = new ArrayList<String>();
    // Only attachments that are children of a header are taken; names come out in document order,
    // attachment by attachment, with duplicates kept.
    List<Element> attachments = findNodes(parsedDocument, "//ns:header/ns:attachment");
    for (Element attachment : attachments) {
      List<Element> paths = findNodes(attachment, "ns:file");
      for (Element pathElement : paths) {
        String path = new String(pathElement.elementText("pathFileName").getBytes("UTF8"), "UTF8");
        log.debug("getAttachedFileList(): " + path);
        fileNames.add(path);
      }
    }
    return fileNames;
  }

  /**
   * @param parsedMessage parsed document
   * @param expression xpath expression to an unique element
   * @return the first matching node or null
   * @throws IOException
   */
  static Node findNode(Document parsedMessage, String expression)
      throws IOException {
    // A null document fails here with IllegalArgumentException; the namespace always comes from
    // the root element, whatever node the expression starts from.
    Validate.notNull(parsedMessage);
    Namespace namespace = parsedMessage.getRootElement().getNamespace();
    return (Node) findNode(parsedMessage, expression, false, namespace);
  }

  /**
   * @param element to search within
   * @param expression xpath expression
   * @return all matching elements
   * @throws IOException
   */
  @SuppressWarnings("unchecked")
  static List<Element> findNodes(Element element, String expression)
      throws IOException {
    // The namespace is that of the given element, not of the document root, so searching from an
    // element in another namespace changes what "ns:" means.
    Namespace namespace = element.getNamespace();
    return (List<Element>) findNode(element, expression, true, namespace);
  }

  static Element findNode(Element element, String expression)
      throws IOException {
    Namespace namespace = element.getNamespace();
    return (Element) findNode(element, expression, false, namespace);
  }

  /**
   * receipt vs header
   */
  public static Element findHeaderNode(Document parsedMessage) throws IOException{
    // Returns null when none of header, reportHeader or receipt is present.
    return (Element) findNode(parsedMessage, HEADER_NODE_XPATH);
  }


  public static Element findContentNode(Document parsedMessage) throws IOException{
    return (Element) findNode(parsedMessage, CONTENT_NODE_XPATH);
  }
  /**
   * @return never null, may be empty
   * @throws IOException
   */
  @SuppressWarnings("unchecked")
  static List<Element> findNodes(Document parsedMessage, String expression)
      throws IOException {
    Namespace ns = parsedMessage.getRootElement().getNamespace();
    return (List<Element>) findNode(parsedMessage, expression, true, ns);
  }

  /**
   * @param all if true find many, false find one
   * @throws IOException
   */
  private static Object findNode(Object parsedMessage, String expression,
      boolean all, Namespace namespace) throws IOException {
    // A fresh map and compiled XPath on each call; nothing is cached or shared between calls.
    Map<String, String> map = new HashMap<String, String>();
    map.put("ns", namespace.getURI());
    Object result = null;
    try {
      XPath xpath = new Dom4jXPath(expression);
      xpath.setNamespaceContext(new SimpleNamespaceContext(map));
      // selectNodes yields a list, empty when nothing matches, and selectSingleNode the first
      // match or null; the wrappers cast this Object to a List or to a Node or Element, so the all
      // flag must agree with the cast.
      if (all) {
        result = xpath.selectNodes(parsedMessage);
      } else {
        result = xpath.selectSingleNode(parsedMessage);
      }
      return result;
    } catch (JaxenException ex) {
      // Jaxen syntax and evaluation errors become IOException, so callers deal with a single
      // checked exception type.
      throw new IOException(ex);
    }
  }

}
