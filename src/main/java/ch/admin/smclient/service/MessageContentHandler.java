package ch.admin.smclient.service;

import ch.admin.smclient.util.ZipTool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the header fields and the declared attachments of a message XML (a header.xml, or a
 * message.xml whose header element holds them) with SAX, without building the document; reading
 * stops at the end of the header, so big messages are not read to their end.
 */
public class MessageContentHandler extends DefaultHandler {

    /** The header elements of a message, a report and a delivery (see MessageParser.HEADER_NODE_XPATH). */
    private static final String[] HEADER_ELEMENTS = { "header", "reportHeader", "deliveryHeader" };

    private String namespaceURI;
    private String messageId;
    private String messageType;
    private String subMessageType;
    private String action;
    private String senderId;
    private String recipientId;
    private String subject;
    private final List<MessageAttachment> attachments = new ArrayList<MessageAttachment>();

    /** Depth below the header element while inside it, otherwise -1. */
    private int headerDepth = -1;
    private MessageAttachment attachment;
    private final StringBuilder text = new StringBuilder();

    public MessageContentHandler(File headerXml) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(headerXml))) {
            parse(in);
        }
    }

    /**
     * Reads the first message XML of the archive, which is closed afterwards.
     */
    public MessageContentHandler(ZipFile zip) throws IOException {
        try {
            ZipArchiveEntry entry = ZipTool.getZipEntry(zip, StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix());
            if (entry == null) {
                throw new IOException("the zip file contains no message xml");
            }
            try (InputStream in = zip.getInputStream(entry)) {
                parse(in);
            }
        } finally {
            ZipFile.closeQuietly(zip);
        }
    }

    /**
     * Reads the given entry; the archive stays open.
     */
    public MessageContentHandler(ZipFile zip, ZipArchiveEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            parse(in);
        }
    }

    private void parse(InputStream in) throws IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(this);
            reader.parse(new org.xml.sax.InputSource(in));
        } catch (HeaderRead done) {
            // the header is read, the rest of the message is not needed
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("could not read the message header: " + e.getMessage(), e);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (namespaceURI == null) {
            namespaceURI = uri;
        }
        if (headerDepth < 0) {
            if (StringUtils.equalsAny(localName, HEADER_ELEMENTS)) {
                headerDepth = 0;
            }
            return;
        }
        headerDepth++;
        if (headerDepth == 1 && "attachment".equals(localName)) {
            attachment = new MessageAttachment();
        }
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (headerDepth < 0) {
            return;
        }
        if (headerDepth == 0) {
            throw new HeaderRead();
        }
        String value = StringUtils.trim(text.toString());
        if (headerDepth == 1) {
            if ("attachment".equals(localName)) {
                attachments.add(attachment);
                attachment = null;
            } else {
                setHeaderField(localName, value);
            }
        } else if (attachment != null) {
            if ("documentFormat".equals(localName)) {
                attachment.mimeType = value;
            } else if ("pathFileName".equals(localName)) {
                attachment.pathFileNames.add(value);
            }
        }
        text.setLength(0);
        headerDepth--;
    }

    /** Only the first recipient is kept. */
    private void setHeaderField(String name, String value) {
        if ("messageId".equals(name)) {
            messageId = value;
        } else if ("messageType".equals(name)) {
            messageType = value;
        } else if ("subMessageType".equals(name)) {
            subMessageType = value;
        } else if ("action".equals(name)) {
            action = value;
        } else if ("senderId".equals(name)) {
            senderId = value;
        } else if ("recipientId".equals(name) && recipientId == null) {
            recipientId = value;
        } else if ("subject".equals(name)) {
            subject = value;
        }
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getSubMessageType() {
        return subMessageType;
    }

    public String getAction() {
        return action;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public String getSubject() {
        return subject;
    }

    public List<MessageAttachment> getAttachments() {
        return attachments;
    }

    /**
     * An attachment declared in the header: its document format (a mime type) and the paths of its
     * files in the zip.
     */
    public static class MessageAttachment {
        private String mimeType;
        private final List<String> pathFileNames = new ArrayList<String>();

        public String getMimeType() {
            return mimeType;
        }

        public List<String> getPathFileNames() {
            return pathFileNames;
        }
    }

    /** Ends the parsing at the end of the header element. */
    private static class HeaderRead extends SAXException {
        private static final long serialVersionUID = 1L;
    }
}
