package ch.admin.smclient.service;

import ch.admin.smclient.service.exceptions.FopIoException;
import ch.admin.smclient.service.exceptions.FopTransformationException;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.util.ZipTool;

import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.EmbedFontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.render.pdf.PDFRenderer;
import org.dom4j.Document;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.SeamResourceBundle;
import org.jboss.seam.log.Log;

/**
 * Helper service to export zip to pdf.
 */
@Name("pdfRenderer")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class PdfRenderer {

    /**
     * Name of the directory where attachments get stored.
     */
    public static final String ATTACHMENTS_DIR = "attachments";
    /**
     * Extension of a pdf-file without <code>.</code>.
     */
    private static final String PDF_EXTENSION = "pdf";
    /**
     * Name-part of the pdf-file. Full name will be <code>pdfmessage.pdf</code>.
     */
    public static final String PDF_NAME = "pdfmessage.pdf";
    /**
     * Name of the used fontfamily.
     */
    private static final String FONT_NAME = "Liberation Sans";
    /**
     * List of extensions which are images. Without <code>.</code>.
     */
    private static final List<String> IMAGE_EXTENSIONS = Arrays
            .asList("bmp", "gif", "jpg", "jpeg", "tiff", "tif", "wmf", "eps");
    /**
     * Used as name of the temporary pdf. Gets deleted in
     * {@link #addAttachmentsToPdf(File, File, Document)}.
     */
    private static final String TEMP_PDF = "tmp.pdf";

    /**
     * Group 1 takes letters and hyphens and group 2 takes digits and hyphens. For "msg-0042",
     * group 1 is "msg-" and group 2 is "0042". For a name with no digits, group 2 is empty.
     */
    private static final String REGEXP_MESSAGE_TYPE = "([a-zA-Z-]*)-?([0-9-]*)";

    @Logger
    Log log;

    DirectoryRepository directoryRepository;

    FopFactory fopFactory;

    /**
     * The factory is built once per component. Because the component is application scoped, every
     * rendering shares it.
     */
    public PdfRenderer() {
        fopFactory = FopFactory.newInstance();
    }

    /**
     * Exports the message-xml to pdf and attaches all attachments to the pdf.
     * 
     * @param sedexId
     *            representing the senderid.
     * @param zipLocation
     *            representing the zipfile which contains the message-xml and
     *            the attachements
     * @param locale
     *            for translating the fop.xml
     * @param receiveDate
     *            date where the message was received in sm-client
     * @return File of the pdf document which includes the attachments
     * @throws SmClientApplicationException
     *             if any exception occurs
     */
    public File exportZip2Pdf(String sedexId, File zipLocation, String locale,
            Date receiveDate) throws SmClientApplicationException, IOException {
        // check if message.xml is smaller than the configured print size
        long printMessageSmaller = getPrintMessageSmaller(sedexId);

        // The size of the message entry is read from the zip, so an oversized message is rejected
        // before anything is extracted.
        long messageSize = ZipTool.getEntrySize(zipLocation,
                StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());
        // Only a size strictly greater than the limit is rejected. A size equal to the limit is
        // printed.
        if (messageSize > printMessageSmaller) {
            String format = "%1$s is bigger (%2$d) than the configured size (%3$d) for printing";
            String message = String.format(format, zipLocation, messageSize,
                    printMessageSmaller);
            throw new MessageTooBigException(message, zipLocation.getName(),
                    messageSize, printMessageSmaller);
        }
        // The temp directory is left in place, because the returned PDF lives inside it.
        File tmpDir = ZipTool.createTempDir("tempZip");
        ZipTool.extractZip(zipLocation, tmpDir);
        File pdfWithAttachments = new File(tmpDir, PDF_NAME);
        File messageXMLFile = new File(tmpDir + File.separator
                + StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());
        File headerXMLFile = new File(tmpDir + File.separator
                + StatusCode.MessageType.HEADER_XML_NAME.getFileName());
        // This clears any PDF_NAME file that came out of the zip. Without it, the final move or
        // write to that name in addAttachmentsToPdf would hit an existing file.
        if (pdfWithAttachments.exists()) {
            FileUtils.deleteQuietly(pdfWithAttachments);
        }
        Document messageDoc;
        try {
            // The namespace and the attachment list come from the header. If reading it fails with
            // an IOException, the message entry is parsed straight from the zip instead.
            messageDoc = MessageParser.parseMessage(headerXMLFile);
        } catch (IOException e) {
            messageDoc = MessageParser.parseMessageFromZipFile(zipLocation,
                    StatusCode.MessageType.MESSAGE_XML_NAME);
        }
        // The root namespace URI picks the fop XSLT in getFopXslt.
        String version = messageDoc.getRootElement().getNamespaceURI();
        File fopDocument = createFopDocument(sedexId, version, new StreamSource(
                messageXMLFile), locale, receiveDate, tmpDir);
        // createPdf deletes fop.xml, and addAttachmentsToPdf deletes tmp.pdf, so only the message
        // and header files are left to remove here.
        File pdfFromMessage = createPdf(tmpDir, fopDocument);
        pdfWithAttachments = addAttachmentsToPdf(pdfFromMessage, new File(
                tmpDir, ATTACHMENTS_DIR), messageDoc);

        // delete used files that are no longer needed

        FileUtils.deleteQuietly(messageXMLFile);
        FileUtils.deleteQuietly(new File(tmpDir + File.separator
                + StatusCode.MessageType.HEADER_XML_NAME.getFileName()));

        return pdfWithAttachments;
    }

    /**
     * Returns the smClientPrintMessageSmaller or the default size of 2MB
     * 
     * @param sedexId
     *            the sedexId of the mandant
     * @return the smClientPrintMessageSmaller or the default size of 2MB
     */
    public static long getPrintMessageSmaller(String sedexId) {
        // Any exception from the component lookup falls back to 2097152 bytes, which is 2 × 1024 ×
        // 1024.
        FileRepository fileRepository;
        try {
            fileRepository = (FileRepository) Component.getInstance("fileRepository");
        } catch (Exception e) {
            return 2097152L;
        }
        return fileRepository.getPrintMessageSmaller(sedexId);

    }

    /**
     * Adds all attachments in the given attachmentDir to the given pdf-file
     * 
     * @param pdf
     *            file
     * @param attachmentDir
     *            where all attachments are saved locally
     * @param messageDoc
     *            the message to which the attachments belong
     * @return the newly created pdf with the attachments
     */
    @SuppressWarnings("unchecked")
    private File addAttachmentsToPdf(File pdf, File attachmentDir,
            Document messageDoc) throws FopIoException {
        File result = null;
        // With no attachments directory, tmp.pdf is just renamed to PDF_NAME. The move fails if
        // that name already exists.
        if (!attachmentDir.exists()) {
            result = new File(pdf.getParent(), PDF_NAME);
            try {
                FileUtils.moveFile(pdf, result);
            } catch (IOException e) {
                throw new FopIoException(e.getMessage(), e);
            }
            return result;
        }

        OutputStream out = null;
        PdfWriter writer = null;
        // Output order is the message pages first, then each attachment in the order the message
        // lists it.
        com.lowagie.text.Document document = new com.lowagie.text.Document();
        try {
            result = new File(pdf.getParent(), PDF_NAME);
            out = new BufferedOutputStream(new FileOutputStream(result));
            writer = PdfWriter.getInstance(document, out);
            document.open();
            PdfContentByte cb = writer.getDirectContent();
            // This font is used only for the placeholder text of attachments that cannot be
            // embedded.
            BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA,
                    BaseFont.CP1252, true);
            copyPdfFile(pdf, document, writer, cb);

            List<String> attachedFiles = MessageParser
                    .getAttachedFileList(messageDoc);
            for (String attachedFile : attachedFiles) {
                // cut the attachments directory from the attachment path
                attachedFile = attachedFile.substring(ATTACHMENTS_DIR.length());
                log.debug("addAttachmentsToPdf(): attachedFile {0}",
                        attachedFile);
                // The extension match is case sensitive, so "PDF" or "JPG" falls through to the
                // placeholder page.
                String extension = FilenameUtils.getExtension(attachedFile);
                File attachmentFile = new File(attachmentDir, attachedFile);

                // An entry whose canonical path leaves attachmentDir, for example through "..", is
                // treated like a missing file and only logged.
                if (isInsideDirectory(attachmentDir, attachmentFile)
                        && attachmentFile.exists()) {
                    if (PDF_EXTENSION.equals(extension)) {
                        copyPdfFile(attachmentFile, document, writer, cb);
                        // Each attachment is deleted once it has been copied, so the temp
                        // directory ends up holding only the result.
                        FileUtils.forceDelete(attachmentFile);
                    } else if (IMAGE_EXTENSIONS.contains(extension)) {
                        Image image = Image.getInstance(attachmentFile
                                .getAbsolutePath());
                        document.newPage();
                        document.add(new Paragraph(attachedFile));
                        // The image is scaled to the page minus its margins. With iText's default
                        // A4 page (595 × 842 pt) and 36 pt margins, that is 523 × 770 pt.
                        Rectangle rec = document.getPageSize();
                        float withMargin = document.rightMargin()
                                + document.leftMargin();
                        float heightMargin = document.topMargin()
                                + document.bottomMargin();
                        image.scaleToFit(rec.getWidth() - withMargin,
                                rec.getHeight() - heightMargin);
                        document.add(image);
                        FileUtils.forceDelete(attachmentFile);
                    } else {
                        document.newPage();
                        // The placeholder text is drawn at x=30 and y=600 points, measured from
                        // the lower left corner.
                        cb.beginText();
                        cb.setFontAndSize(bf, 12);
                        cb.showTextAligned(
                                Element.ALIGN_LEFT,
                                SeamResourceBundle.getBundle().getString(
                                        "could.not.add.file")
                                        + " " + attachedFile, 30, 600, 0);
                        log.info(
                                "i-0405 | could not convert attachment '{0}'",
                                attachedFile);
                        cb.endText();
                    }
                } else {
                    log.info(
                            "i-0406 | attachment '{0}' not found, could not add it to pdf",
                            attachedFile);
                }
            }
        } catch (Exception e) {
            // Whatever fails, the finally block still closes the output and deletes the source
            // tmp.pdf. The message-only PDF is therefore gone after an error as well.
            throw new FopIoException("could not add attachments to the pdf", e);
        } finally {
            // The document is closed before the writer is flushed and closed, so iText writes its
            // trailer before the stream is released.
            document.close();
            if (writer != null) {
                writer.flush();
                writer.close();
            }

            IOUtils.closeQuietly(out);
            FileUtils.deleteQuietly(pdf);
        }

        return result;
    }

    private static boolean isInsideDirectory(File dir, File file)
            throws IOException {
        // The trailing separator keeps a sibling such as "/tmp/attachments2" from matching
        // "/tmp/attachments". Canonical paths resolve ".." and links before the comparison.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void copyPdfFile(File pdfFile,
            com.lowagie.text.Document document, PdfWriter writer,
            PdfContentByte cb) throws IOException, FileNotFoundException {
        FileInputStream stream = new FileInputStream(pdfFile);
        try {
            PdfReader reader = new PdfReader(stream);
            // copy pages from existing PDF
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                // PdfReader numbers pages from 1. Each page is imported as a template on a fresh
                // page of the output, placed at the origin.
                document.newPage();

                cb.addTemplate(writer.getImportedPage(reader, i), 0, 0);
            }
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Creates a temporary pdf-file by the given fopDocument where the message
     * is translated by a fop-xslt-document and renders it (with fop) as a pdf.
     * 
     * @param outDir
     *            directory where the pdf gets saved.
     * @param fopDocument
     *            file that contains the fop-message-xml
     * @return created pdf.
     */
    private File createPdf(File outDir, File fopDocument)
            throws FopIoException {
        OutputStream out = null;
        File pdf = null;
        try {
            pdf = new File(outDir, TEMP_PDF);
            out = new BufferedOutputStream(new FileOutputStream(pdf));
            // Construct fop with desired output format
            FOUserAgent userAgent = fopFactory.newFOUserAgent();
            // PDF/A-1b requires every font to be embedded, which is why embedFonts runs before the
            // Fop is created.
            userAgent.getRendererOptions().put("pdf-a-mode", "PDF/A-1b");
            embedFonts(userAgent);
            Fop fop = fopFactory.newFop("application/pdf", userAgent, out);
            // Setup XSLT
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setAttribute(
                    "http://xml.apache.org/xalan/features/incremental",
                    Boolean.TRUE);
            // This is the identity transform, because fop.xml is already XSL-FO. It only streams
            // the file as SAX events into FOP.
            Transformer transformer = factory.newTransformer(); // identity transform

            // Setup input for XSLT transformation
            Source src = new StreamSource(fopDocument);

            // Resulting SAX events (the generated FO) must be piped through to
            // FOP
            Result res = new SAXResult(fop.getDefaultHandler());

            // Fop.xml to PDF
            transformer.transform(src, res);

        } catch (Exception e) {
            throw new FopIoException("could not create pdf from fop.xml", e);
        } finally {
            IOUtils.closeQuietly(out);
            // fop.xml is deleted on both success and failure.
            FileUtils.deleteQuietly(fopDocument);
        }
        return pdf;
    }

    /**
     * Creates a temporary fop-document out of the message-xml by translating it
     * with an fop-xslt document. If the fop-xsl-document could not be found, an
     * exception is thrown.
     * 
     * @param sedexId
     * @param version
     *            of the message-xml to find the fop-xsl-document
     * @param source
     *            of the message-xml
     * @param locale
     *            for translating the fop.xml
     * @param receiveDate
     *            date where the message was received in sm-client
     * @return the created fop.xml as file
     */
    private File createFopDocument(String sedexId, String version,
            Source source, String locale, Date receiveDate, File tmpDir)
            throws SmClientApplicationException {
        OutputStream out = null;
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            log.debug("createFopDocument(): locale {0}", locale);
            File location = getFopXslt(sedexId, version, locale);
            factory.setAttribute(
                    "http://xml.apache.org/xalan/features/incremental",
                    Boolean.TRUE);
            StreamSource xslt = new StreamSource(location);
            Transformer transformer = factory.newTransformer(xslt);

            File resultFile = new File(tmpDir, "fop.xml");
            out = new BufferedOutputStream(FileUtils.openOutputStream(
                    resultFile));

            Result result = new StreamResult(out);
            // A new formatter is made per call because SimpleDateFormat is not thread safe and
            // this component is shared. The stylesheet receives the date as yyyy-MM-dd.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = formatter.format(receiveDate);
            log.debug("createFopDocument(): receiveDate formatted {0}",
                    formattedDate);
            transformer.setParameter("dateOfReceipt", formattedDate);
            // the transformer needs the correct fop_xslt, or it cant transform
            transformer.transform(source, result);
            return resultFile;
        } catch (TransformerException e) {
            throw new FopTransformationException(
                    "could not export the message to pdf", e);
        } catch (IOException e) {
            throw new FopIoException("could not export the message to pdf", e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * For a namespace ending in "/msg-0042/3" and locale "de", base is "msg-0042", the identifier
     * is "0042" and the major version is '3'. That gives the pattern "0042-3-?_de.xsl", where '?'
     * matches any one character.
     */
    public File getFopXslt(String sedexId, String version, String locale)
            throws IOException {
        File baseDir = getDirectoryRepository().getFileRepositoryLocation(
                sedexId, "xsd_xslt");
        if (StringUtils.isBlank(version)) {
            log.error(
                    "e-0404 | could not find fop xslt document for {0} with majorVersion {1}",
                    version);
            throw new IOException("could not find fop xslt document");
        }
        int index = version.lastIndexOf("/");
        // If there is only one '/', index2 is -1 and base starts at the beginning of the string.
        // The version needs at least one '/' and at least one character after the last one.
        int index2 = version.lastIndexOf("/", index - 1);
        String base = version.substring(index2 + 1, index);
        Pattern pattern = Pattern.compile(REGEXP_MESSAGE_TYPE);
        Matcher matcher = pattern.matcher(base);
        matcher.find();
        String identifier = matcher.group(2);
        if (StringUtils.isBlank(identifier)) {
            identifier = matcher.group(1);
        }
        // Common types use a subdirectory named after the identifier, and their stylesheet file
        // name starts with "eventReport".
        if (StringUtils.containsIgnoreCase(identifier, "common")) {
            baseDir = new File(baseDir, identifier);
            identifier = "eventReport";
        }

        char majorVersion = version.charAt(index + 1);
        if (!Character.isDigit(majorVersion)) {
            // A non-digit after the last '/' becomes the wildcard '?', so any single-character
            // major version matches.
            majorVersion = '?';
        }
        IOFileFilter filter = new WildcardFileFilter(identifier + "-"
                + majorVersion + "-?_" + locale + ".xsl");
        // TrueFileFilter as the directory filter makes the search recurse into every subdirectory
        // of baseDir.
        List<File> files = (List<File>) FileUtils.listFiles(baseDir, filter,
                TrueFileFilter.INSTANCE);
        if (files.isEmpty()) {
            log.error(
                    "e-0404 | could not find fop xslt document for {0} with majorVersion {1}",
                    base, majorVersion);
            throw new IOException("could not find fop xslt document");
        }
        // Which match comes last follows the file system listing order, which File.listFiles does
        // not guarantee.
        return files.get(files.size() - 1); // last file matching wildcards
    }

    private void embedFonts(FOUserAgent userAgent) throws URISyntaxException {
        // A dedicated renderer, set as the override at the end, keeps these fonts limited to this
        // user agent.
        PDFRenderer renderer = new PDFRenderer(); // create our own renderer

        renderer.setUserAgent(userAgent);
        List<FontTriplet> triplets;
        // create the list for fonts
        triplets = new ArrayList<FontTriplet>(1);
        // Weight 400 is regular and 700 is bold. Both are registered under FONT_NAME, so the
        // XSL-FO font family resolves to the embedded files. Each font pairs a metrics xml with
        // its ttf from the classpath.
        triplets.add(new FontTriplet(FONT_NAME, "normal", 400));
        EmbedFontInfo fontRegular = new EmbedFontInfo(getClass()
                .getClassLoader().getResource("LiberationSans-Regular.xml")
                .toURI().toASCIIString(), true, triplets, getClass()
                .getClassLoader().getResource("LiberationSans-Regular.ttf")
                .toURI().toASCIIString());
        triplets = new ArrayList<FontTriplet>(1);
        triplets.add(new FontTriplet(FONT_NAME, "normal", 700));
        EmbedFontInfo fontBold = new EmbedFontInfo(getClass().getClassLoader()
                .getResource("LiberationSans-Bold.xml").toURI()
                .toASCIIString(), true, triplets, getClass().getClassLoader()
                .getResource("LiberationSans-Bold.ttf").toURI()
                .toASCIIString());
        // create the fontlist with fontRegular and fontBold,
        List<EmbedFontInfo> fontList = new ArrayList<EmbedFontInfo>(2);
        fontList.add(fontRegular);
        fontList.add(fontBold);

        renderer.addFontList(fontList);
        userAgent.setRendererOverride(renderer);
    }

    /**
     * An assigned field takes precedence. Otherwise the Seam component is looked up on every call.
     */
    DirectoryRepository getDirectoryRepository() {
        DirectoryRepository result;
        if (directoryRepository == null) {
            result = (DirectoryRepository) Component
                    .getInstance("directoryRepository");
        } else {
            result = directoryRepository;
        }
        return result;
    }

}
