/*
 * Reads sedex message XML with dom4j, either from a named entry inside a zip archive or from a
 * file or stream, and queries the resulting documents with Jaxen XPath. Every reader turns off
 * external general and parameter entities before parsing. All lookups go through one private
 * findNode, which binds the prefix ns to the namespace of the document root or of the given
 * element, so callers can write //ns:header without knowing the namespace URI. The text getters
 * trim whatever single node that lookup returns.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.util.KeepDocumentElementHandler;
import ch.admin.smclient.util.ZipTool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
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
import org.xml.sax.SAXException;

public class MessageParser {
	/**
	 * A union of five element names; the single-node lookups return only one of the matches, so a
	 * document holding several of these elements yields just one.
	 */
	public static final String HEADER_NODE_XPATH = "//ns:header | //ns:reportHeader | //ns:receipt | //ns:envelope | //ns:deliveryHeader";
	public static final String CONTENT_NODE_XPATH = "//ns:content | //ns:report";
	public static final String ATTACHMENT_NODES_XPATH = "//ns:header/ns:attachment";

	/**
	 * Parse a Message from a zip archive given its Sedex message type.
	 *
	 * @param zipFile     the zip file containing the sedex message
	 * @param messageType the sedex message type
	 * @return the parsed xml
	 * @throws IOException
	 */
	public static Document parseMessageFromZipFile(File zipFile, StatusCode.MessageType messageType) throws IOException {
		return parseMessageFromZipFile(zipFile, messageType, false);
	}

	/**
	 * When readAll is false, the reader's default handler is replaced by a
	 * KeepDocumentElementHandler whose keepers list holds "header". The zip is closed by
	 * try-with-resources before the document is returned. A parse failure here surfaces as an
	 * unchecked RuntimeException, not IOException.
	 */
	public static Document parseMessageFromZipFile(File zipFile, StatusCode.MessageType messageType, boolean readAll) throws IOException {
		Document document = null;
		try (ZipFile zip = ZipFile.builder().setFile(zipFile).get()) {
			// create xml parser
			SAXReader reader = new SAXReader();
			// external entities are not resolved
			try {
				// Both features are set before read is called; if the SAX parser rejects either
				// one, nothing is parsed and the failure becomes an IOException.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				throw new IOException("could not configure the xml parser", e);
			}
			if (!readAll) {
				KeepDocumentElementHandler keepHeaderHandler = new KeepDocumentElementHandler();
				keepHeaderHandler.getKeepers().add("header");
				reader.setDefaultHandler(keepHeaderHandler);
			}
			reader.setStripWhitespaceText(true);
			reader.setMergeAdjacentText(true);

			// The entry is looked up by the name without suffix, while the error text reports the
			// full file name.
			final ZipArchiveEntry zipEntry = ZipTool.getZipEntry(zip, messageType.getFileNameNoSuffix());
			if (zipEntry == null) {
				throw new IOException("The message zip file does not contain file: " + messageType.getFileName());
			}
			// parse the zip's content
			try (InputStream inputStream = zip.getInputStream(zipEntry)) {
				document = reader.read(inputStream);
			} catch (DocumentException e) {
				throw new RuntimeException("could not parse the message", e);
			}
		}
		return document;
	}

	/**
	 * Read in the header from the provided zipFile as an XML document.
	 *
	 * @param zipFile the zip file with all sedex files
	 * @return the XML document
	 */
	static Document parseHeaderFromZipFile(File zipFile) throws IOException {
		return parseMessageFromZipFile(zipFile, StatusCode.MessageType.HEADER_XML_NAME);
	}

	/**
	 * Parses a message from a given inputStream.
	 */
	public static Document parseMessage(InputStream inputStream) throws IOException {
		// create xml parser
		SAXReader reader = new SAXReader();
		reader.setStripWhitespaceText(true);
		reader.setMergeAdjacentText(true);

		// The finally block closes the passed stream whether parsing succeeds or fails, so callers
		// must not reuse it. Configuration and parse errors both come back as IOException.
		try {
			// external entities are not resolved
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return reader.read(inputStream);
		} catch (SAXException e) {
			throw new IOException("could not configure the xml parser", e);
		} catch (DocumentException e) {
			throw new IOException("could not parse the message", e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Parses a message from a given file.
	 */
	public static Document parseMessage(File messageLocation) throws IOException {
		// A missing or unreadable file fails here with an IOException before any parsing starts.
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(messageLocation))) {
			return parseMessage(inputStream);
		}
	}

	/**
	 * Returns the first match or null; a null document fails the assertion with
	 * IllegalArgumentException.
	 */
	public static Node findNode(Document parsedMessage, String expression) {
		Validate.notNull(parsedMessage, "The parsedMessage is required.");
		Namespace namespace = parsedMessage.getRootElement().getNamespace();
		return (Node) findNode(parsedMessage, expression, false, namespace);
	}

	/**
	 * The prefix is bound to this element's own namespace, and the element is the context node. A
	 * relative path therefore searches below it, while a path starting with // still searches the
	 * whole document.
	 */
	public static List<Element> findNodes(Element element, String expression) {
		Namespace namespace = element.getNamespace();
		return (List<Element>) findNode(element, expression, true, namespace);
	}

	static Element findNode(Element element, String expression) {
		Namespace namespace = element.getNamespace();
		return (Element) findNode(element, expression, false, namespace);
	}

	public static Element findHeaderNode(Document parsedMessage) {
		return (Element) findNode(parsedMessage, MessageParser.HEADER_NODE_XPATH);
	}

	public static Element findContentNode(Document parsedMessage) {
		return (Element) findNode(parsedMessage, MessageParser.CONTENT_NODE_XPATH);
	}

	static List<Element> findNodes(Document parsedMessage, String expression) {
		Namespace ns = parsedMessage.getRootElement().getNamespace();
		return (List<Element>) findNode(parsedMessage, expression, true, ns);
	}

	/**
	 * Builds a fresh Dom4jXPath on every call and binds only the prefix ns. With all set, the
	 * result is the list from selectNodes; otherwise it is the single node or null from
	 * selectSingleNode, and the public wrappers cast to match. An invalid expression becomes a
	 * RuntimeException.
	 */
	private static Object findNode(Object parsedMessage, String expression, boolean all, Namespace namespace) {
		Map<String, String> map = new HashMap<>();
		map.put("ns", namespace.getURI());
		try {
			XPath xpath = new Dom4jXPath(expression);
			xpath.setNamespaceContext(new SimpleNamespaceContext(map));
			Object result;
			if (all) {
				result = xpath.selectNodes(parsedMessage);
			} else {
				result = xpath.selectSingleNode(parsedMessage);
			}
			return result;
		} catch (JaxenException ex) {
			throw new RuntimeException("Find node failed.", ex);
		}
	}

	/**
	 * Extract the message class field.
	 *
	 * @param parsedEnvl the document already parsed
	 * @return the message class (as String)
	 * @throws IOException
	 */
	public static String getMessageClass(Document parsedEnvl) throws IOException {
		String result = null;
		// The document must contain a messageClass element in the root's namespace; otherwise
		// findNode returns null and getText throws NullPointerException.
		Node msgClassNode = findNode(parsedEnvl, "//ns:messageClass");
		result = StringUtils.trim(msgClassNode.getText());
		return result;
	}

	/**
	 * Extract the error information.
	 *
	 * @param parsedReceipt the receipt already parsed
	 * @return the error message
	 * @throws IOException
	 */
	public static String getErrorMessage(Document parsedReceipt) throws IOException {
		String result = null;
		// Takes the text of the first statusInfo element, which must be present just as in
		// getMessageClass.
		Node node = findNode(parsedReceipt, "//ns:statusInfo");
		result = StringUtils.trim(node.getText());
		return result;
	}
}
