/*
 * Turns a stored message package, either a zip or a single XML file, into one merged PDF or a
 * directory of PDFs for export or printing. exportZip2Pdf checks size and lock, extracts into a
 * fresh temp directory and hands off to the ELM, grouped or single-message path; the first two
 * loop over message XMLs and call the single-message path for each. A single message is
 * transformed by a version-specific XSLT into an XSL-FO file, rendered by FOP into a temporary
 * PDF, and then merged by iText with its attachments into the result file. Intermediate files such
 * as fop.xml, tmp.pdf, first.pdf and pdfs/ live in the temp directory under fixed names, so
 * messages must be rendered one after another. Failures write error XMLs through MessageHandler
 * and surface as application exceptions.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.exceptions.FopIoException;
import ch.admin.smclient.service.exceptions.FopTransformationException;
import ch.admin.smclient.service.exceptions.MessageLockedException;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.exceptions.MissingFopXsltException;
import ch.admin.smclient.service.exceptions.PDFANotPossibleException;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.service.fop.CustomPDFDocumentHandlerMaker;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.util.file.TransactionalFileResource;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.color.ICC_Profile;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.render.RendererFactory;
import org.apache.xml.utils.DefaultErrorHandler;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Per-call work happens in a temp directory created by exportZip2Pdf; the only instance state
 * besides the collaborators is the FOP factory and the XSLT key map.
 */
@Name("pdfRenderer")
@Scope(ScopeType.APPLICATION)
@Synchronized
@AutoCreate
public class PdfRenderer {
    @Logger
    Log log;

    /**
     * Compared case-insensitively with attachment extensions to decide which attachments are
     * merged page by page.
     */
    public static final String PDF_EXTENSION = "pdf";
    /**
     * Default name of the final merged PDF; its base name pdfmessage is also the prefix used to
     * find PDFs already present in an extracted package.
     */
    public static final String PDF_NAME = "pdfmessage.pdf";
    /**
     * Named values for the isExport argument of exportZip2Pdf.
     */
    public static final boolean FOR_EXPORT = true;
    public static final boolean FOR_PRINTING = false;

    /**
     * Lower-case extensions of attachments that are embedded as a scaled image on their own page;
     * any other non-PDF attachment gets a text placeholder page instead.
     */
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("bmp", "gif", "jpg", "jpeg", "tiff", "tif", "wmf", "eps");

    /**
     * Fixed name of the FOP output in the temp directory; each createPdf call overwrites it, and
     * addAttachmentsToPdf moves or deletes it before the next message is rendered.
     */
    private static final String TEMP_PDF = "tmp.pdf";

    /**
     * Splits the second-to-last segment of a namespace URI into a letter-and-hyphen part and a
     * digit-and-hyphen part; getFopXslt shows a worked match.
     */
    private static final String REGEXP_MESSAGE_TYPE = "([a-zA-Z-]*)-?([0-9-]*)";

    /**
     * sRGB colour profile read from the classpath and set as the output intent whenever the merged
     * document is written as PDF/A-1b.
     */
    private static final String ICC_PROFILE = "/org/apache/fop/pdf/sRGB.icc";
    private static final String ICC_IDENTIFIER = "sRGB IEC61966-2.1";

    /**
     * Thread-safe map keyed by XsltFileKey; within this class it is only read and replaced through
     * its getter and setter.
     */
    private Map<XsltFileKey, Boolean> xsltFilesMap = new ConcurrentHashMap<>();

    /**
     * Value key made of sedex id, language, message type and sub type; two keys are equal when
     * every field is equal or both are null, and hashCode mixes the same four fields so equal keys
     * hash alike.
     */
    static public class XsltFileKey {
        String sedexId;
        String language;
        String messageType;
        String subMessageType;

        public XsltFileKey(final String sedexId, final String language, final String messageType,
                final String subMessageType) {
            this.sedexId = sedexId;
            this.language = language;
            this.messageType = messageType;
            this.subMessageType = subMessageType;
        }

        /**
         * Standard multiply-by-31 combination in which a null field contributes 0, so a key with
         * all four fields null hashes to 31^4 = 923521.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((language == null) ? 0 : language.hashCode());
            result = prime * result + ((messageType == null) ? 0 : messageType.hashCode());
            result = prime * result + ((sedexId == null) ? 0 : sedexId.hashCode());
            result = prime * result + ((subMessageType == null) ? 0 : subMessageType.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class comparison, so an instance of a subclass never equals a plain key.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final XsltFileKey other = (XsltFileKey) obj;
            if (language == null) {
                if (other.language != null) {
                    return false;
                }
            }
            else if (!language.equals(other.language)) {
                return false;
            }
            if (messageType == null) {
                if (other.messageType != null) {
                    return false;
                }
            }
            else if (!messageType.equals(other.messageType)) {
                return false;
            }
            if (sedexId == null) {
                if (other.sedexId != null) {
                    return false;
                }
            }
            else if (!sedexId.equals(other.sedexId)) {
                return false;
            }
            if (subMessageType == null) {
                if (other.subMessageType != null) {
                    return false;
                }
            }
            else if (!subMessageType.equals(other.subMessageType)) {
                return false;
            }
            return true;
        }

    }

    @In
    TransactionalFileResource transactionalFileResource;
    @In
    DirectoryRepository directoryRepository;
    @In
    FileRepository fileRepository;
    @In
    MessageHandler messageHandler;
    /**
     * Created once per renderer and shared by every call; createPdf registers a custom PDF
     * document handler maker on its renderer factory each time it runs.
     */
    private final FopFactory fopFactory;

    public PdfRenderer() {
        // The base URI is the process working directory, so relative resource references in FO
        // documents resolve from there.
        fopFactory = FopFactory.newInstance(new File(".").toURI());
    }

    /**
     * Returns the merged PDF, or with splitting a directory holding one PDF per message, or with
     * reuse an existing PDF or its parent directory. The sedexId selects per-participant settings:
     * size limit, reuse, forced creation, default locale and XSLT repository. On the caught
     * application exceptions the temp directory is deleted; on success it stays, because the
     * returned file lives inside it.
     */
    public File exportZip2Pdf(final String sedexId, final File zipLocation, final String locale, final Date receiveDate, final boolean pdfSplitting, final Message message,
            final boolean checkLockedMessage, final boolean isExport) throws IOException, FopTransformationException, FopIoException, MissingFopXsltException, MessageTooBigException, MessageLockedException, PDFANotPossibleException {
        final long printMessageSmaller = getPrintMessageSmaller(sedexId);
        final long messageSize = ZipTool.calculateMessageSizeForPrinting(zipLocation);
        // Only sizes strictly above the limit are rejected: with a limit of 1000, a size of 1000
        // passes and 1001 throws. The size check runs before the lock check, so an oversized
        // locked message reports the size error.
        if (messageSize > printMessageSmaller) {
            final String format = "%1$s is bigger (%2$d) than the configured size (%3$d) for printing";
            final String message2 = format.formatted(zipLocation, messageSize, printMessageSmaller);
            throw new MessageTooBigException(message2, zipLocation.getName(), messageSize, printMessageSmaller);
        }
        // Lock state is consulted only when the caller asks for it.
        if (checkLockedMessage && Boolean.TRUE.equals(message.getLocked())) {
            final String errorMsg = "%1$s is currently locked by another user".formatted(message.getMessageId());
            throw new MessageLockedException(errorMsg, message.getMessageId());
        }
        // Each call gets a new temp directory; a zip is unpacked into it and any other file is
        // copied in as is, so later steps work on the same layout either way.
        final File tmpDir = ZipTool.createTempDir("tempZip");
        if (ZipTool.isZipFile(zipLocation)) {
            ZipTool.extractZip(zipLocation, tmpDir);
        } else {
            FileUtils.copyFileToDirectory(zipLocation, tmpDir);
        }
        // Error XMLs already present in the package are removed so they are not picked up
        // alongside the message XMLs or carried into the output.
        deleteTriageGeneratedErrorXmls(tmpDir);
        File pdfWithAttachments = new File(tmpDir, PdfRenderer.PDF_NAME);
        // Both lookups return a non-existent, default-named file when nothing matches, and
        // exportSingleMessage2Pdf detects that with exists().
        File messageXMLFile = getFile(tmpDir, StatusCode.MessageType.MESSAGE_XML_NAME);
        File headerXMLFile = getFile(tmpDir, StatusCode.MessageType.HEADER_XML_NAME);
        // the DetailviewMessage can be also XML, no ZIP file. In this case messageXMLFile and headerXMLFile is the same.
        if (FilenameUtils.getExtension(zipLocation.getName()).equalsIgnoreCase("xml")) {
            messageXMLFile = new File(tmpDir, zipLocation.getName());
            headerXMLFile = new File(messageXMLFile.getAbsolutePath());
        }
        // Only top-level files count, because listFiles with a null directory filter does not
        // descend into subdirectories.
        final Collection<File> triageGeneratedPdfs = getTriageGeneratedPdfs(tmpDir);
        // Reuse applies only to exports, only when the participant has not enabled re-creation,
        // and only if the package already carried at least one PDF; one PDF is returned directly,
        // while several are returned as their parent directory.
        if (isExport && !fileRepository.isReCreatePdfForExportEnabled(sedexId) && !triageGeneratedPdfs.isEmpty()) {
            log.debug("reusing already existing PDF for message {0} (id: {1})", message.getMessageId(), message.getId());
            final File firstTriageGeneratedPdf = triageGeneratedPdfs.stream().findFirst().orElseThrow();
            return triageGeneratedPdfs.size() == 1 ? firstTriageGeneratedPdf : firstTriageGeneratedPdf.getParentFile();
        }

        //Delete already created pdf's
        deleteTriageGeneratedPdfs(tmpDir);

        // ELM detection takes precedence over grouping; a non-grouped package still takes the
        // grouped path when splitting is requested, because that path writes one PDF per message
        // into a directory.
        try {
            // ELM Messages support
            if (ZipTool.isElmMessage(zipLocation)) {
                pdfWithAttachments = exportElmMessage2Pdf(sedexId, zipLocation, locale, receiveDate, tmpDir, pdfWithAttachments, pdfSplitting, message);
            } else if (ZipTool.isGroupedMessage(zipLocation) || pdfSplitting) {
                pdfWithAttachments = exportGroupedMessage2Pdf(sedexId, zipLocation, locale, receiveDate, tmpDir, pdfWithAttachments, pdfSplitting, message);
            } else {
                pdfWithAttachments = exportSingleMessage2Pdf(sedexId, zipLocation, locale, receiveDate, tmpDir, pdfWithAttachments, messageXMLFile, headerXMLFile, message);
            }
            return pdfWithAttachments;

        } catch (final PDFANotPossibleException e) {
            // Caught before the broader handler so that it carries the message id; both handlers
            // remove the temp directory before rethrowing.
            e.setParams(message.getMessageId());
            FileUtils.deleteQuietly(tmpDir);
            throw e;
        } catch (final SmClientApplicationException e) {
            FileUtils.deleteQuietly(tmpDir);
            throw e;
        }
    }

    /**
     * Removes every top-level pdfmessage-prefixed file quietly, so that rendering starts without
     * earlier PDFs in the directory.
     */
    private void deleteTriageGeneratedPdfs(final File tmpDir) {
        final Collection<File> generatedPdfs = getTriageGeneratedPdfs(tmpDir);
        generatedPdfs.forEach(FileUtils::deleteQuietly);
    }

    private Collection<File> getTriageGeneratedPdfs(final File tmpDir) {
        // The prefix is pdfmessage, derived from PDF_NAME, and the null directory filter limits
        // the search to the top level of tmpDir.
        return FileUtils.listFiles(tmpDir, FileFilterUtils.prefixFileFilter(FilenameUtils.removeExtension(PdfRenderer.PDF_NAME)), null);
    }

    private void deleteTriageGeneratedErrorXmls(final File tmpDir) {
        // Matches on the error XML type's base name as a prefix, top level only.
        final Collection<File> errorXmls = FileUtils.listFiles(tmpDir, FileFilterUtils.prefixFileFilter(StatusCode.MessageType.ERROR_XML_NAME.getFileNameNoSuffix()), null);
        errorXmls.forEach(FileUtils::deleteQuietly);
    }

    /**
     * Returns the first top-level file whose name starts with the type's base name, in listing
     * order; when none exists it returns the default-named file, which does not exist, rather than
     * null.
     */
    private File getFile(final File directory, final StatusCode.MessageType messageType) {
        final Collection<File> files = FileUtils.listFiles(directory, FileFilterUtils.prefixFileFilter(messageType.getFileNameNoSuffix()), null);
        if (files.isEmpty()) {
            return new File(directory, messageType.getFileName());
        }
        return files.iterator().next();
    }

    /**
     * Renders every ELM tax XML in the package and either merges them into one PDF or, when
     * splitting, returns the directory holding one PDF per XML. The XML prefix depends on the
     * domain marker in the message's file name. Any single failure writes an error XML and aborts
     * the whole export with the original exception.
     */
    private File exportElmMessage2Pdf(final String sedexId, final File zipLocation, final String locale, final Date receiveDate, final File tmpDir, File pdfWithAttachments,
            final boolean pdfSplitting, final Message message) throws IOException, FopTransformationException, FopIoException, MissingFopXsltException, PDFANotPossibleException {
        Collection<File> messagesXml;
        final String filename = message.getFileName();
        // Order matters here: TAX5 is tested before the generic Tax fallback, because that
        // fallback prefix would also match Tax5 files.
        if (filename.contains("TAX5")) {
            messagesXml = FileUtils.listFiles(tmpDir, FileFilterUtils.prefixFileFilter("Tax5"), null);
        } else if (filename.contains(ElmDomains.ORD5.getFileNamingConvention())) {
            messagesXml = FileUtils.listFiles(tmpDir, FileFilterUtils.prefixFileFilter("ORD5"), null);
        } else if (filename.contains(ElmDomains.UC5.getFileNamingConvention())) {
            messagesXml = FileUtils.listFiles(tmpDir, FileFilterUtils.prefixFileFilter("TUC5"), null);
        } else {
            messagesXml = FileUtils.listFiles(tmpDir, FileFilterUtils.prefixFileFilter("Tax"), null);
        }
        final File pdfsDir = new File(tmpDir, "pdfs");
        boolean splitted = false;
        String pdfBaseName = FilenameUtils.getBaseName(PdfRenderer.PDF_NAME);
        // Check if the message was splitted
        if (messagesXml.size() > 1 || StringUtils.contains(zipLocation.getName(), "SPLT")) {
            splitted = true;
            pdfBaseName = ElmDomains.fromSmcSubtype(message.getSubMessageType()).getFileNamingConvention();
        }

        int index = 0;
        pdfsDir.mkdir();
        final File firstPdf = new File(tmpDir, "first.pdf");
        final List<File> errorXmls = new ArrayList<>();
        for (final File file : messagesXml) {
            // ignore mixed msg
            if (splitted && file.getName().contains("MIXD")) {
                continue;
            }
            index++;
            final String suffix = ZipTool.getMessageSuffix(file.getName());

            File currentPdf;
            // Without splitting, the first XML renders to first.pdf outside pdfs/ and every later
            // one renders into pdfs/. addAttachmentsToPdf then treats pdfs/ as the attachment
            // directory and appends those PDFs to the first. For example, three XMLs give
            // first.pdf plus two files in pdfs/, merged in listing order.
            if (index == 1 && !pdfSplitting) {
                // always the same directory and file name if no splitting
                currentPdf = firstPdf;
            } else {
                currentPdf = new File(pdfsDir, pdfBaseName + (splitted ? suffix : "") + ".pdf");
            }
            // This copy is used only for the error XML; the render call below receives the outer
            // message, so the outer message's type and sub type drive the XSLT and PDF/A choice.
            final Message internalMessage = new Message();
            internalMessage.setMessageId(FilenameUtils.removeExtension(file.getName()));
            internalMessage.setRecipientId(message.getRecipientId());
            internalMessage.setMessageType(message.getMessageType());
            internalMessage.setSenderId(message.getSenderId());
            try {
                // elm: ignore attachments in a zip file
                exportSingleMessage2Pdf(sedexId, zipLocation, locale, receiveDate, tmpDir, currentPdf, file, file, message);
            } catch (IOException | FopTransformationException | MissingFopXsltException | FopIoException
                     | PDFANotPossibleException e) {
                // Writing the error XML is best effort: if it fails, the failure is logged, and
                // the rendering exception is rethrown either way, which ends the loop.
                try {
                    messageHandler.createErrorXml(message, StatusCode.PDF_ERROR, e.getMessage(), internalMessage,
                            internalMessage.getMessageId(), errorXmls);
                } catch (final Exception errorXmlEx) {
                    log.error(
                            "Error while writing error.xml file during PDFGeneration for message {0} and internal message {1}",
                            errorXmlEx, message, internalMessage);
                }
                throw e;
            }
        }

        // With splitting, pdfs/ already holds every rendered PDF and is returned without merging.
        if (!pdfSplitting) {
            // elm: ignore attachments in a zip file
            pdfWithAttachments = addAttachmentsToPdf(firstPdf, pdfsDir, null, pdfWithAttachments, sedexId);
        } else {
            // no attachments for pdf splitting
            return pdfsDir;
        }
        return pdfWithAttachments;
    }

    /**
     * Renders each message XML of a grouped package, or of any package when splitting is forced,
     * and merges or returns the per-message PDFs the same way as the ELM path. Unlike that path, a
     * failed message does not stop the loop: errorXmls is passed to createErrorXml and the
     * remaining messages are still rendered. After the loop, collected error XMLs are added back
     * into the source zip before a FopIoException is thrown.
     */
    private File exportGroupedMessage2Pdf(final String sedexId, final File zipLocation, final String locale, final Date receiveDate, final File tmpDir, File pdfWithAttachments,
            final boolean usePdfSplitting, final Message message) throws IOException, FopIoException, PDFANotPossibleException {
        Exception cause = null;
        // All message XMLs of the grouped package
        Collection<File> messagesXml = FileUtils.listFiles(tmpDir, FileFilterUtils.prefixFileFilter(StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix()), null);
        int index = 0;
        final File pdfsDir = new File(tmpDir, "pdfs");
        pdfsDir.mkdir();
        final String pdfBaseName = FilenameUtils.getBaseName(PdfRenderer.PDF_NAME);
        final File firstPdf = new File(tmpDir, "first.pdf");
        final List<File> errorXmls = new ArrayList<>();
        for (final File file : messagesXml) {
            index++;
            final String suffix = ZipTool.getMessageSuffix(file.getName());

            File currentPdf;
            if (index == 1 && !usePdfSplitting) {
                // always the same directory and file name if no splitting
                currentPdf = firstPdf;
            } else {
                currentPdf = new File(pdfsDir, pdfBaseName + suffix + ".pdf");
            }

            // The message XML doubles as the header XML, so the namespace used to choose the XSLT
            // is read from each message XML itself.
            final File messageXMLFile = file;
            final File headerXMLFile = file;
            final Message internalMessage = new Message();
            // The file suffix serves as the internal message id, which ties each error XML to its
            // message.
            internalMessage.setMessageId(suffix);
            internalMessage.setRecipientId(message.getRecipientId());
            internalMessage.setMessageType(message.getMessageType());
            internalMessage.setSenderId(message.getSenderId());
            try {
                // We export each individual message, but ignore attachments in a zip file
                exportSingleMessage2Pdf(sedexId, zipLocation, locale, receiveDate, tmpDir, currentPdf, messageXMLFile, headerXMLFile, internalMessage);
            } catch (IOException | FopTransformationException | FopIoException
                    | MissingFopXsltException e) {
                try {
                    messageHandler.createErrorXml(message, StatusCode.PDF_ERROR, e.getMessage(), internalMessage, suffix, errorXmls);
                    // After a failed message that is not the last, the loop moves on. cause is set
                    // only when the last message failed or the error XML itself could not be
                    // written; otherwise the thrown exception carries the generic text.
                    if (index < messagesXml.size()) {
                        continue;
                    }
                } catch (final Exception errorXmlEx) {
                    log.error(
                            "Error while writing error.xml file during PDFGeneration for message {0} and internal message {1}",
                            errorXmlEx, message, internalMessage.getMessageId());
                }
                cause = e;
            }
        }

        // Any collected error XML fails the whole export, even when other messages rendered
        // successfully; the error XMLs are first written into the source zip so they travel with
        // the package.
        if (!errorXmls.isEmpty()) {
            ZipTool.addFilesToZip(zipLocation, errorXmls.toArray(new File[0]));
            throw new FopIoException(cause != null ? cause.getMessage() : "Unknown error while creating error.xml", cause);
        }
        if (!usePdfSplitting) {
            // ignore attachments in a zip file
            pdfWithAttachments = addAttachmentsToPdf(firstPdf, pdfsDir, null, pdfWithAttachments, sedexId);

        } else {
            // no attachments for pdf splitting
            return pdfsDir;
        }
        return pdfWithAttachments;
    }

    /**
     * Renders one message XML to a PDF and merges its attachments into pdfWithAttachments,
     * deleting that file first if it exists. The header XML supplies the namespace URI that
     * selects the XSLT, and it supplies the attachment list; message type and sub type select ELM
     * stylesheets and decide whether PDF/A is used. Returns the file written by
     * addAttachmentsToPdf.
     */
    private File exportSingleMessage2Pdf(final String sedexId, final File zipLocation, final String locale, final Date receiveDate, final File tmpDir, File pdfWithAttachments,
            final File messageXMLFile, final File headerXMLFile, final Message message) throws IOException, FopTransformationException, FopIoException, MissingFopXsltException, PDFANotPossibleException {
        MessageContentHandler msgContentHandler;
        if (pdfWithAttachments.exists()) {
            FileUtils.deleteQuietly(pdfWithAttachments);
        }
        try {
            // If the header XML is missing or cannot be read, the zip itself is handed to
            // MessageContentHandler; the log text says the first message XML in the archive is
            // tried then.
            if (headerXMLFile.exists()) {
                msgContentHandler = new MessageContentHandler(headerXMLFile);
            } else {
                msgContentHandler = new MessageContentHandler(ZipFile.builder().setFile(zipLocation).get());
            }
        } catch (final IOException e) {
            log.warn("Message XML parse failed, trying first message XML in zip file", e);
            msgContentHandler = new MessageContentHandler(ZipFile.builder().setFile(zipLocation).get());
        }
        try {
            final File fopDocument = createFopDocument(sedexId, msgContentHandler.getNamespaceURI(), new StreamSource(messageXMLFile), locale, receiveDate, tmpDir, message.getMessageType(), message.getSubMessageType());

            final String messageSubType = message.getSubMessageType();
            final boolean isLa = ElmDomains.LA.getSmcSubtype().equals(messageSubType);
            final boolean isLa5 = ElmDomains.LA5.getSmcSubtype().equals(messageSubType);
            final boolean isUc5 = ElmDomains.UC5.getSmcSubtype().equals(messageSubType);
            final boolean isOrd5 = ElmDomains.ORD5.getSmcSubtype().equals(messageSubType);
            // PDF/A-1b rendering is switched off for the LA, LA5, UC5 and ORD5 ELM sub types and
            // used for every other sub type, including null.
            final boolean usePdfA = !isLa && !isLa5 && !isUc5 && !isOrd5;
            log.debug("=========");
            log.debug("messageSubType= " + messageSubType + " isLA= " + isLa
                    + " isLa5= " + isLa5 + " isUc5= " + isUc5 + " isOrd5= " + isOrd5 + " usePdfA= " + usePdfA);
            final File pdfFromMessage = createPdf(tmpDir, fopDocument, usePdfA);
            // Attachment location depending in which poms package we are
            final String messageSuffix = ZipTool.getMessageSuffix(messageXMLFile.getName());
            // Attachments of each message sit in a directory named attachments plus that message's
            // suffix, so an empty suffix means plain attachments; if the directory is absent, the
            // rendered PDF is moved to the result unchanged.
            final File attachmentDir = new File(tmpDir, "attachments" + messageSuffix);
            pdfWithAttachments = addAttachmentsToPdf(pdfFromMessage, attachmentDir, msgContentHandler.getAttachments(), pdfWithAttachments, sedexId);
            // Clean the extract
            FileUtils.deleteQuietly(messageXMLFile);
            // Remove the headerXML
            FileUtils.deleteQuietly(new File(tmpDir, StatusCode.MessageType.HEADER_XML_NAME.getFileName()));
        } catch (final MissingFopXsltException | FopTransformationException | FopIoException | PDFANotPossibleException e) {
            // Here we need to check message is not a grouped messages
            // The message is an internal message
            final boolean isInternalMessage = message.getFileName() != null;

            // An error XML is written here only for non-grouped packages and for messages that
            // carry a file name, because grouped packages collect their own per-message error
            // XMLs; the exception is rethrown in every case.
            if (!ZipTool.isGroupedMessage(zipLocation) && isInternalMessage) {
                try {
                    messageHandler.createErrorXml(message, StatusCode.PDF_ERROR, e.getMessage());
                } catch (final Exception errorXmlEx) {
                    log.error("Error while writing error.xml file during PDFGeneration for message {0}", errorXmlEx,
                            message);
                }
            }
            throw e;
        }
        return pdfWithAttachments;
    }

    /**
     * Per-participant size limit, compared in exportZip2Pdf against the print size that ZipTool
     * computes.
     */
    public long getPrintMessageSmaller(final String sedexId) {
        return fileRepository.getPrintMessageSmaller(sedexId);
    }

    /**
     * Builds resultFile, or pdfmessage.pdf next to pdf when resultFile is null, from pdf followed
     * by every attachment in list order. The list comes from the message's attachment entries, or
     * from a recursive scan of attachmentDir when msgAttachments is null. The input pdf is always
     * deleted in the finally block, and PDF and image attachments are deleted once copied, so
     * callers must not rely on them afterwards.
     */
    private File addAttachmentsToPdf(final File pdf, final File attachmentDir, final List<MessageContentHandler.MessageAttachment> msgAttachments, final File resultFile, final String sedexId)
            throws FopIoException, PDFANotPossibleException {
        // Need to check if all attachments are already pdf, if yes we do not need to transform
        // the pdf to PDF/A
        log.info("addAttachmentsToPdf, current pdf: {0}", pdf);
        File result = resultFile;
        if (result == null) {
            result = new File(pdf.getParent(), PdfRenderer.PDF_NAME);
        }
        // if no attachments found, simply move to final result
        if (!attachmentDir.exists()) {
            // With nothing to merge, the rendered PDF is moved unchanged through the transactional
            // resource, and its PDF/A state is whatever FOP produced.
            try {
                transactionalFileResource.move(pdf, result);
                return result;
            } catch (final Exception e) {
                throw new FopIoException(e.getMessage(), e);
            }
        }

        OutputStream out = null;
        PdfWriter writer = null;
        final Document document = new Document();
        try {
            out = new BufferedOutputStream(new FileOutputStream(result));
            writer = PdfWriter.getInstance(document, out);

            List<String> attachedFiles;
            // Each entry is a path that begins with the attachment directory's name. For example,
            // a scan of attachments1 holding sub/a.pdf stores attachments1/sub/a.pdf.
            if (msgAttachments != null) {
                attachedFiles = msgAttachments.stream().flatMap(msgAttachment -> msgAttachment.getPathFileNames().stream()).collect(Collectors.toList());
            } else {
                final Collection<File> files = FileUtils.listFiles(attachmentDir, FileFilterUtils.trueFileFilter(), FileFilterUtils.trueFileFilter());
                attachedFiles = files.stream().map(file -> file.getPath().substring(file.getPath().indexOf(attachmentDir.getName()))).collect(Collectors.toList());
            }

            // Only existing PDF attachments take part in the check; when there are none, the check
            // returns true and the output is PDF/A.
            final boolean pdfAPossible = isPdfAPossible(attachedFiles.stream()
                    .filter(s -> PdfRenderer.PDF_EXTENSION.equalsIgnoreCase(FilenameUtils.getExtension(s)))
                    .map(s -> s.substring(attachmentDir.getName().length()))
                    .map(s -> new File(attachmentDir, s))
                    .filter(File::exists)
                    .collect(Collectors.toList()));
            // If an attached PDF is not PDF/A and the participant does not force creation, the
            // merge is refused; with forced creation, a plain PDF is written instead.
            if (!pdfAPossible && !fileRepository.isPdfForceCreation(sedexId)) {
                throw new PDFANotPossibleException();
            }
            // PDFA yes or no depending on attachments
            if (pdfAPossible) {
                // Conformance and XMP metadata must be set before document.open(), whereas the
                // output intent below is set after the document is opened.
                writer.setPDFXConformance(PdfWriter.PDFA1B);
                // necessary for PDF/A-1
                writer.createXmpMetadata();
            }

            document.open();
            if (pdfAPossible) {
                final ICC_Profile icc = ICC_Profile.getInstance(getClass().getResourceAsStream(ICC_PROFILE));
                // Set output intents
                writer.setOutputIntents(ICC_IDENTIFIER, "",
                        "http://www.color.org", ICC_IDENTIFIER, icc);
            }
            final PdfContentByte cb = writer.getDirectContent();
            // The font is embedded with Cp1252 encoding and is used both for image captions and
            // for the placeholder text.
            final Font font = FontFactory.getFont("/fonts/LiberationSans-Regular.ttf", "Cp1252", true);

            // copy the Pdf File as first document
            copyPdfFile(pdf, document, writer, cb);

            // copy the attachments if we can add them to the pdf
            for (String attachedFile : attachedFiles) {
                // Cutting off the directory name's length turns attachments1/sub/a.pdf into
                // /sub/a.pdf, which then resolves inside attachmentDir.
                attachedFile = attachedFile.substring(attachmentDir.getName().length());
                log.debug("addAttachmentsToPdf(): attachedFile {0}", attachedFile);

                final String extension = StringUtils.lowerCase(FilenameUtils.getExtension(attachedFile));
                final File attachmentFile = new File(attachmentDir, attachedFile);

                if (attachmentFile.exists()
                        && attachmentFile.getCanonicalPath().startsWith(attachmentDir.getCanonicalPath() + File.separator)) {
                    // PDF attachments are appended page by page at their own page sizes and then
                    // deleted; if a delete fails, it throws and aborts the merge through
                    // FopIoException.
                    if (PDF_EXTENSION.equalsIgnoreCase(extension)) {
                        copyPdfFile(attachmentFile, document, writer, cb);
                        deleteFile(attachmentFile);
                    } else if (IMAGE_EXTENSIONS.contains(StringUtils.lowerCase(extension))) {
                        // Images get a fresh page with the file name as caption and are scaled to
                        // fit inside the page margins while keeping their aspect ratio.
                        final Image image = Image.getInstance(attachmentFile.getAbsolutePath());
                        document.newPage();
                        document.add(new Paragraph(attachedFile, font));
                        final Rectangle rec = document.getPageSize();
                        final float withMargin = document.rightMargin() + document.leftMargin();
                        final float heightMargin = document.topMargin() + document.bottomMargin();
                        image.scaleToFit(rec.getWidth() - withMargin, rec.getHeight() - heightMargin);
                        document.add(image);
                        deleteFile(attachmentFile);
                    } else {
                        // Other types get a page showing the localized could.not.add.file text in
                        // the participant's default locale, at 12 pt at x 30, y 600; the file
                        // itself is not deleted.
                        document.newPage();
                        cb.beginText();
                        cb.setFontAndSize(font.getBaseFont(), 12);
                        final String locale = fileRepository.getDefaultLocale(sedexId);
                        final String cantAddAttachmentText = ResourceBundle
                                .getBundle("screen-labels", Locale.forLanguageTag(locale))
                                .getString("could.not.add.file");
                        cb.showTextAligned(Element.ALIGN_LEFT, cantAddAttachmentText + " " + attachedFile, 30, 600, 0);
                        // Indicate in the log that could not convert the attachment to PDF
                        log.info("i-0405 | could not convert attachment '{0}'", attachedFile);
                        cb.endText();
                    }
                } else {
                    log.info("i-0406 | attachment '{0}' not found, could not add it to pdf", attachedFile);
                }
            }
        } catch (IOException | DocumentException e) {
            // Both I/O and iText errors become FopIoException, while PDFANotPossibleException
            // passes through untouched.
            log.warn("Add attachments to PDF failed.", e);
            throw new FopIoException("could not add attachments to the pdf", e);
        } finally {
            // Cleanup order is document, then writer flush and close, then stream; a failure in
            // any step is only logged so the next step still runs, and the source pdf is removed
            // whatever happened.
            if (document.isOpen()) {
                try {
                    document.close();
                } catch (final Exception ex) {
                    log.warn("Close document failed.", ex);
                }
            }
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (final Exception ex) {
                    log.warn("Close writer failed.", ex);
                }
            }
            IOUtils.closeQuietly(out);
            FileUtils.deleteQuietly(pdf);
        }
        return result;
    }

    /**
     * Unlike the deleteQuietly calls elsewhere, a failure here is logged and rethrown, so it ends
     * the attachment merge.
     */
    protected void deleteFile(final File file) throws IOException {
        try {
            FileUtils.forceDelete(file);
        } catch (final IOException ex) {
            log.warn("Delete file failed.", ex);
            throw ex;
        }
    }

    /**
     * Returns true only when every given file reads as a PDF whose XMP metadata has a non-empty
     * conformance element; an empty list gives true. Any read or parse error gives false: with
     * debug logging off it logs a warning without stack trace, and with debug on it logs the stack
     * trace at debug level instead.
     */
    private boolean isPdfAPossible(final List<File> pdfFiles) {
        // We have to check if all attached pdf of poms package are pdfa otherwise
        // the pdfa option of our generated pdf will report an error
        for (final File pdfFile : pdfFiles) {
            try (final FileInputStream stream = new FileInputStream(pdfFile);
                    final PdfReader reader = new PdfReader(stream)) {
                // A PDF/A declares its conformance in the XMP metadata
                if (reader.getMetadata() == null) {
                    return false;
                }
                final String metadataXml = getMetadataXml(reader);
                final SAXReader saxReader = new SAXReader();
                // the metadata comes from attached files, so external entities are not resolved
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxReader.setStripWhitespaceText(true);
                saxReader.setMergeAdjacentText(true);
                final org.dom4j.Document metadata = saxReader.read(new StringReader(metadataXml));
                // The element is matched by local name only, so whatever namespace prefix the
                // conformance element uses is accepted.
                final XPath xPath = metadata.createXPath("//*[local-name()='conformance']");
                final Optional<Node> pdfa = Optional.ofNullable(xPath.selectSingleNode(metadata));
                if (pdfa.map(Node::getText).orElse("").isEmpty()) {
                    return false;
                }
            } catch (final IOException | org.dom4j.DocumentException | SAXException e) {
                final String debugMessage = "Error while checking if the file {0} is a PDF-A. A normal PDF will be created.";
                if (!log.isDebugEnabled()) {
                    log.warn(debugMessage, pdfFile);
                }
                log.debug(debugMessage, e, pdfFile);
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes the XMP packet as UTF-8 and trims it. It then removes a leading run of non-word
     * characters, such as a byte order mark, that sits directly before a "<", so the parser starts
     * at markup; text already starting with "<" is left as it is.
     */
    private String getMetadataXml(final PdfReader reader) throws IOException {
        final String xml = new String(reader.getMetadata(), StandardCharsets.UTF_8);
        return xml.trim().replaceFirst("^\\W+<", "<");
    }

    /**
     * Each imported page first switches the document to that page's size before newPage, so
     * imported pages keep their dimensions; the original size is restored afterwards so that
     * following image or text pages use the default size.
     */
    private void copyPdfFile(final File pdfFile, final Document document, final PdfWriter writer, final PdfContentByte cb) throws IOException {
        // Copy all the pages of the Attached PDF to the end of our generated PDF
        int i = 0;
        final Rectangle originalPageSize = document.getPageSize();
        try (final FileInputStream stream = new FileInputStream(pdfFile)) {
            final PdfReader reader = new PdfReader(stream);
            // PdfReader numbers pages from 1, which is why i is incremented before use; a
            // three-page file imports pages 1, 2 and 3.
            while (i < reader.getNumberOfPages()) {
                i++;
                document.setPageSize(reader.getPageSize(i));
                document.newPage();
                final PdfImportedPage page = writer.getImportedPage(reader, i);
                cb.addTemplate(page, 0, 0);
            }
        } finally {
            document.setPageSize(originalPageSize);
        }
    }

    /**
     * Renders the FO file to outDir/tmp.pdf with FOP, optionally in PDF/A-1b mode, and always
     * deletes the FO file. The FO file is passed through an identity transformer into FOP's SAX
     * handler. Transformation errors become FopTransformationException and anything else becomes
     * FopIoException.
     */
    private File createPdf(final File outDir, final File fopDocument, final boolean usePdfA) throws FopIoException, FopTransformationException {
        OutputStream out = null;
        final File pdf;
        try {
            pdf = new File(outDir, TEMP_PDF);
            out = new BufferedOutputStream(new FileOutputStream(pdf));

            final RendererFactory rendererFactory = fopFactory.getRendererFactory();
            // The handler maker is added to the shared factory's renderer factory on every call,
            // not once per renderer.
            rendererFactory.addDocumentHandlerMaker(new CustomPDFDocumentHandlerMaker());

            final FOUserAgent userAgent = fopFactory.newFOUserAgent();
            if (usePdfA) {
                // Without this option FOP writes a plain PDF.
                userAgent.getRendererOptions().put("pdf-a-mode", "PDF/A-1b");
            }
            final Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, userAgent, out);

            final TransformerFactory factory = TransformerFactory.newInstance();
            factory.setAttribute("http://xml.apache.org/xalan/features/incremental", Boolean.TRUE);
            final Transformer transformer = factory.newTransformer();

            final Source src = new StreamSource(fopDocument);
            final Result res = new SAXResult(fop.getDefaultHandler());
            transformer.transform(src, res);
        } catch (final TransformerException e) {
            log.debug("Transformation error", e);
            throw new FopTransformationException("could not create pdf from fop.xml: " + e.getMessage(), e);
        } catch (final Exception e) {
            throw new FopIoException("could not create pdf from fop.xml", e);
        } finally {
            IOUtils.closeQuietly(out);
            // clear up fop.xml
            FileUtils.deleteQuietly(fopDocument);
        }

        return pdf;
    }

    /**
     * Applies the XSLT chosen by getFopXslt to the message XML and writes the result to
     * tmpDir/fop.xml, which createPdf later consumes and deletes. Lookup failures raise
     * MissingFopXsltException, transform errors become FopTransformationException, and I/O and
     * parser errors become FopIoException.
     */
    private File createFopDocument(final String sedexId, final String version, final Source source, final String locale, final Date receiveDate, final File tmpDir, final String messageType, final String subMessageType)
            throws MissingFopXsltException, FopTransformationException, FopIoException {
        OutputStream out = null;
        try {
            log.debug("createFopDocument(): locale {0}", locale);

            final File location = getFopXslt(sedexId, version, locale, messageType, subMessageType);

            final TransformerFactory factory = TransformerFactory.newInstance();
            factory.setAttribute("http://xml.apache.org/xalan/features/incremental", Boolean.TRUE);
            // Report transformation issues through the default error handler
            factory.setErrorListener(new DefaultErrorHandler(true));

            final StreamSource xslt = new StreamSource(location);
            final Transformer transformer = factory.newTransformer(xslt);
            final File resultFile = new File(tmpDir, "fop.xml");
            out = new BufferedOutputStream(FileUtils.openOutputStream(resultFile));
            final Result result = new StreamResult(out);

            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // The stylesheet receives only the calendar day as yyyy-MM-dd, formatted in the JVM
            // default time zone.
            final String formattedDate = formatter.format(receiveDate);
            log.debug("createFopDocument(): receiveDate formatted {0}", formattedDate);
            transformer.setParameter("dateOfReceipt", formattedDate);
            // The source is re-wrapped so that the message XML is parsed without external entities
            // or an external DTD.
            transformer.transform(withoutExternalEntities(source), result);
            return resultFile;
        } catch (final TransformerException e) {
            log.debug("Transformation error", e);
            throw new FopTransformationException("could not export the message to pdf: " + e.getMessage(), e);
        } catch (final IOException e) {
            log.debug("IO Exception", e);
            throw new FopIoException("could not export the message to pdf: " + e.getMessage(), e);
        } catch (final ParserConfigurationException | SAXException e) {
            log.debug("Parser configuration error", e);
            throw new FopIoException("could not export the message to pdf: " + e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Only a StreamSource is wrapped, in a SAXSource with a namespace-aware parser that ignores
     * external general and parameter entities and external DTDs; any other Source type is returned
     * unchanged.
     */
    private Source withoutExternalEntities(final Source source) throws ParserConfigurationException, SAXException {
        if (!(source instanceof StreamSource streamSource)) {
            return source;
        }
        final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
        return new SAXSource(xmlReader, SAXSource.sourceToInputSource(streamSource));
    }

    /**
     * Finds the stylesheet for a message in the participant's xsd_xslt repository, using the
     * namespace URI passed as version. The second-to-last URI segment yields the identifier and
     * the first character of the last segment yields the major version. File names are matched
     * case-insensitively.
     */
    public File getFopXslt(final String sedexId, final String version, final String locale, final String messageType,
            final String messageSubType) throws MissingFopXsltException {
        File baseDir = directoryRepository.getFileRepositoryLocation(sedexId, "xsd_xslt");
        // let's find the right directory for the version
        if (StringUtils.isBlank(version)) {
            // A blank version cannot be mapped to a stylesheet, so the lookup fails before any
            // parsing.
            log.debug("e-0404 | could not find fop xslt document for {0} with empty version",
                    messageType + " " + messageSubType);
            throw new MissingFopXsltException(
                    "could not find fop xslt document for " + messageType + " " + messageSubType + " with empty version");
        }
        // For x/y/ab-12/3 the last two slashes frame the base ab-12; the greedy first group takes
        // ab-, the optional hyphen matches nothing, and the second group takes 12, which becomes
        // the identifier. The version must contain at least one slash with a character after it.
        final int index = version.lastIndexOf("/");
        final int index2 = version.lastIndexOf("/", index - 1);
        final String base = version.substring(index2 + 1, index);
        final Matcher matcher = Pattern.compile(REGEXP_MESSAGE_TYPE).matcher(base);
        matcher.find();

        String identifier = matcher.group(2);
        // A segment without digits, such as ab-common, leaves the second group empty, so the whole
        // segment becomes the identifier.
        if (StringUtils.isBlank(identifier)) {
            identifier = matcher.group(1);
        }
        // Identifiers containing common are looked up in a subdirectory of that name and always
        // use the eventReport stylesheet name.
        if (StringUtils.containsIgnoreCase(identifier, "common")) {
            baseDir = new File(baseDir, identifier);
            identifier = "eventReport";
        }
        // Only the first character after the last slash counts; a non-digit becomes the
        // single-character wildcard, so any major version matches.
        char majorVersion = version.charAt(index + 1);
        if (!Character.isDigit(majorVersion)) {
            majorVersion = '?';
        }

        final List<String> wildcards = new ArrayList<>(5);
        // For example, identifier 12, major version 3 and locale de give 12-3-?_de.xsl, which
        // accepts any one-character minor version.
        wildcards.add(identifier + "-" + majorVersion + "-?_" + locale + ".xsl");

        IOFileFilter dirFilter = TrueFileFilter.INSTANCE;
        // For ELM messages, two extra name patterns with one or two single-character version parts
        // are accepted, and traversal is restricted to directories named messagetype-subtype or
        // after the ELM version segment.
        if (messageType != null && messageSubType != null && messageType.equals("elm")) {
            wildcards.add(messageType.toLowerCase() + "-" + messageSubType.toLowerCase() + "-?_" + locale + ".xsl");
            wildcards.add(messageType.toLowerCase() + "-" + messageSubType.toLowerCase() + "-?-?_" + locale + ".xsl");

            // traverse only elm directories
            final String elmVersion = extractElmVersion(version);
            dirFilter = WildcardFileFilter.builder().setWildcards(messageType.toLowerCase() + "-" + messageSubType.toLowerCase(), elmVersion).setIoCase(IOCase.INSENSITIVE).get();
        }

        final IOFileFilter filter = WildcardFileFilter.builder().setWildcards(wildcards).setIoCase(IOCase.INSENSITIVE).get();

        // With TrueFileFilter every subdirectory is searched, whereas the ELM filter prunes the
        // walk.
        final List<File> files = (List< File>) FileUtils.listFiles(baseDir, filter, dirFilter);
        if (files.isEmpty()) {
            log.debug("e-0404 | could not find fop xslt document for {0} with majorVersion {1}", base, majorVersion);
            throw new MissingFopXsltException(
                    "could not find fop xslt document for " + base + " with majorVersion " + majorVersion);
        }
        log.debug("Using [{0}] for fop xslt document.", files.get(files.size() - 1));
        // When several files match, the last one in listing order wins, and that order comes from
        // the file system.
        return files.get(files.size() - 1);
    }

    /**
     * Returns the second-to-last slash-separated segment, for example x for a/x/1.
     */
    private String extractElmVersion(final String version) {
        final String[] splittedOnSlash = version.split("/");
        return splittedOnSlash[splittedOnSlash.length - 2];
    }

    /**
     * Replaces the whole map rather than merging entries into it.
     */
    public void setXsltFilesMap(final Map<XsltFileKey, Boolean> xsltFilesMap) {
        this.xsltFilesMap = xsltFilesMap;
    }

    public Map<XsltFileKey, Boolean> getXsltFilesMap() {
        return xsltFilesMap;
    }

}
