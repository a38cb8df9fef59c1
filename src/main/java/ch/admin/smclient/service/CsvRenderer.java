/*
 * Converts a received message into CSV by running an XSLT stylesheet chosen by mandant, message
 * type, subtype and locale. export2Csv first rejects messages above the print size limit that
 * PdfRenderer supplies. It then unpacks or copies the input into a fresh temp directory. After
 * that it either transforms each "Tax" file of an ELM message into its own CSV, or transforms the
 * single message into CSV_NAME. createCsvDocument does every transform: it finds the stylesheet
 * through getCsvXslt and passes the receipt date as a parameter. mergeFiles stands apart as a
 * static helper that joins files and writes each file's name before its content.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.exceptions.FopIoException;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.util.file.TransactionalFileResource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Stateless scope gives every injection its own instance, so xsltFilesMap is not shared
 * between renderers unless one is handed over through setXsltFilesMap.
 */
@Name("csvRenderer")
@Scope(ScopeType.STATELESS)
@AutoCreate
public class CsvRenderer {
    private static final Logger log = LoggerFactory.getLogger(CsvRenderer.class);

    /**
     * Only the base name of this constant is used; exportElmMessage2Csv appends an optional suffix
     * and CSV_EXTENSION to it.
     */
    public static final String CSV_NAME = "csvmessage.csv";
    public static final String CSV_EXTENSION = "csv";

    /**
     * Keyed by the four stylesheet lookup values held in XsltFileKey; a ConcurrentHashMap, so a
     * map exposed through getXsltFilesMap can be read and written from several threads.
     */
    private Map<XsltFileKey, Boolean> xsltFilesMap = new ConcurrentHashMap<XsltFileKey, Boolean>();

    @In
    DirectoryRepository directoryRepository;

    @In
    TransactionalFileResource transactionalFileResource;

    /**
     * Used only for its per-mandant size limit, so the same limit governs both printing and CSV
     * export.
     */
    @In
    PdfRenderer pdfRenderer;

    /**
     * Returns a single CSV file for ordinary messages but a directory of CSV files for ELM
     * messages, so callers must handle both kinds of File.
     */
    public File export2Csv(Message message, File messageXMLFile, String locale) throws SmClientApplicationException, IOException {

        // get the maximum size message allowed to be printed
        long printMessageSmaller = pdfRenderer.getPrintMessageSmaller(message.getMandant().getSedexId());
        // Worked case: with a limit of 1000 and a reported size of 1500 the check below throws
        // MessageTooBigException, with the text "... is bigger (1500) than the configured size
        // (1000) for printing". A size equal to the limit passes, because the test is strictly
        // greater.
        long messageSize = ZipTool.getAllEntrySize(messageXMLFile, StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix());

        // if message size is bigger than property configured, throw exception
        if (messageSize > printMessageSmaller) {
            String format = "%1$s is bigger (%2$d) than the configured size (%3$d) for printing";
            format = String.format(format, messageXMLFile, messageSize, printMessageSmaller);

            throw new MessageTooBigException(format, messageXMLFile.getName(), messageSize, printMessageSmaller);
        }

        // Each call gets its own temp directory, so concurrent exports never write into each
        // other's extracted files or CSV_NAME.
        File tmpDir = ZipTool.createTempDir("tempZip");
        if (ZipTool.isZipFile(messageXMLFile)) {
            ZipTool.extractZip(messageXMLFile, tmpDir);
        } else {
            transactionalFileResource.copyToDirectory(messageXMLFile, tmpDir);
        }

        // The ELM decision is made on the original file, not on the extracted copy. The non-ELM
        // branch transforms the message xml extracted from a zip, or else messageXMLFile itself.
        if (ZipTool.isElmMessage(messageXMLFile)) {
            return exportElmMessage2Csv(message, locale, tmpDir);
        } else {
            File xml = ZipTool.isZipFile(messageXMLFile) ? new File(tmpDir, StatusCode.MessageType.MESSAGE_XML_NAME.getFileName()) : messageXMLFile;
            return exportSingleMessage2Csv(message, xml, locale, tmpDir, new File(tmpDir, CSV_NAME));
        }
    }

    /**
     * Writes each file's name on its own line, followed by its content, into directory/resultName,
     * and returns that file. Example: for a.csv and b.csv the result is "a.csv", a's content, a
     * line separator, "b.csv", b's content.
     */
    public static File mergeFiles(File directory, String resultName, final Collection<File> files) throws IOException {

        File result = new File(directory, resultName);

        // Append mode means an already existing result file keeps its old content, and the merged
        // output is added after it.
        FileWriterWithEncoding writer = FileWriterWithEncoding.builder()
                .setPath(result.getPath())
                .setCharsetEncoder(StandardCharsets.UTF_8.newEncoder())
                .setCharset(StandardCharsets.UTF_8)
                .setAppend(true)
                .get();

        final String lineSep = System.getProperty("line.separator");
        try {
            Iterator<File> it = files.iterator();
            while (it.hasNext()) {
                final File file = it.next();
                // The result file is skipped if it is part of the collection, so the method never
                // reads the file it is writing.
                if (result.equals(file)) {
                    continue;
                }
                InputStreamReader reader = null;
                try {
                    writer.write(new String(file.getName().getBytes(StandardCharsets.UTF_8)));
                    writer.write(lineSep);
                    reader = new InputStreamReader(FileUtils.openInputStream(file), StandardCharsets.UTF_8);
                    IOUtils.copy(reader, writer);
                    // A separator is written only when another file follows, so the output ends
                    // right after the last file's content.
                    if (it.hasNext()) {
                        writer.write(lineSep);
                    }
                } finally {
                    IOUtils.closeQuietly(reader);
                }
            }
            // The explicit close lets a failed flush surface as IOException; the quiet close in
            // finally only matters when an earlier write has already thrown.
            writer.close();
        } finally {
            IOUtils.closeQuietly(writer);
        }
        return result;
    }

    private File exportElmMessage2Csv(Message message, String locale, File tmpDir) throws FopIoException, IOException, SmClientApplicationException {
        // A null directory filter limits the search to the top level of tmpDir. The prefix test is
        // case-sensitive, and csvDir does not exist yet when the listing runs.
        Collection<File> messagesXml = FileUtils.listFiles(tmpDir, FileFilterUtils.prefixFileFilter("Tax"), null);
        File csvDir = new File(tmpDir, "csv");
        csvDir.mkdir();
        String csvBaseName = FilenameUtils.getBaseName(CSV_NAME);
        for (File file : messagesXml) {
            String suffix = ZipTool.getMessageSuffix(file.getName());
            // With a single Tax file the output is csvmessage.csv. With several, each name gets
            // the suffix from ZipTool.getMessageSuffix, which keeps the files apart inside csvDir.
            File currentCsv = new File(csvDir, csvBaseName + (messagesXml.size() > 1 ? suffix : "") + "." + CSV_EXTENSION);
            currentCsv = exportSingleMessage2Csv(message, file, locale, tmpDir, currentCsv);
        }
        return csvDir;
    }

    private File exportSingleMessage2Csv(Message message, File messageXMLFile, String locale, File tmpDir, File csvFile) throws IOException, SmClientApplicationException {
        // The root element's namespace URI serves as the message version handed to
        // createCsvDocument.
        Document messageDoc = MessageParser.parseMessage(messageXMLFile);
        String version = messageDoc.getRootElement().getNamespaceURI();

        return createCsvDocument(message, version, new StreamSource(messageXMLFile), locale, tmpDir, csvFile);
    }

    /**
     * Creates a csv document.
     *
     * @param message the message object.
     * @param version xml version
     * @param source  the message xml to transform.
     * @param locale  the locale of the csv xslt.
     * @param tmpDir  the temporary directory.
     * @param csvFile the csv file to write.
     * @return the created csv file.
     */
    private File createCsvDocument(Message message, String version, StreamSource source, String locale, File tmpDir, File csvFile) throws SmClientApplicationException {
        OutputStream out = null;
        String sedexId = message.getMandant().getSedexId();
        Date receiveDate = message.getReceivedDate();
        try {
            // A new factory per call keeps the incremental attribute and the compiled stylesheet
            // local to this transform.
            TransformerFactory factory = TransformerFactory.newInstance();
            log.debug("createCsvDocument(): locale {}", locale);
            File location = getCsvXslt(sedexId, version, locale, message.getMessageType(), message.getSubMessageType());
            // Under JAXP, setAttribute throws IllegalArgumentException when a factory does not
            // recognise the attribute; this method does not catch that exception.
            factory.setAttribute("http://xml.apache.org/xalan/features/incremental", Boolean.TRUE);
            StreamSource xslt = new StreamSource(location);
            Transformer transformer = factory.newTransformer(xslt);
            out = new BufferedOutputStream(FileUtils.openOutputStream(csvFile));
            Result result = new StreamResult(out);
            // The stylesheet receives the receipt date as the parameter dateOfReceipt, formatted
            // as a four-digit year, then a two-digit month, then a two-digit day, separated by
            // hyphens.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = sdf.format(receiveDate);
            log.debug("createCsvDocument(): receiveDate formatted {}", formattedDate);
            transformer.setParameter("dateOfReceipt", formattedDate);
            transformer.transform(source, result);
            return csvFile;
        } catch (TransformerException e) {
            log.debug("Transformation error", e);
            throw new SmClientApplicationException("could not export the message to csv", e);
        } catch (IOException e) {
            log.debug("Transformation error", e);
            throw new SmClientApplicationException("could not export the message to csv", e);
        } finally {
            // Runs on every path; if openOutputStream failed, out is still null and commons-io
            // closeQuietly does nothing.
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Searches the mandant's "xsd_xslt" repository directory and its subdirectories for a CSV
     * stylesheet that matches the message type, subtype and locale. It throws IOException when
     * none is found.
     */
    public File getCsvXslt(String sedexId, String version, String locale, String messageType, String messageSubType) throws IOException {
        File baseDir = directoryRepository.getFileRepositoryLocation(sedexId, "xsd_xslt");
        List<String> wildcards = new ArrayList<>(5);
        // Patterns are added only when both type and subtype are present; otherwise the filter is
        // built with an empty pattern list.
        if (messageType != null && messageSubType != null) {
            // Example: type "ABC", subtype "01" and locale "de" give "abc-01-?_csv_de.xsl" and
            // "abc-01-?-?_csv_de.xsl". Each "?" stands for exactly one character.
            wildcards.add(messageType.toLowerCase() + "-" + messageSubType.toLowerCase()
                    + "-?_csv_" + locale + ".xsl");
            wildcards.add(messageType.toLowerCase() + "-" + messageSubType.toLowerCase()
                    + "-?-?_csv_" + locale + ".xsl");
        }
        IOFileFilter filter = WildcardFileFilter.builder().setWildcards(wildcards).setIoCase(IOCase.INSENSITIVE).get();
        // Matching ignores case, and TrueFileFilter makes the search descend into every
        // subdirectory.
        List<File> files = (List<File>) FileUtils.listFiles(baseDir, filter, TrueFileFilter.INSTANCE);
        if (files.isEmpty()) {
            log.error("e-0404 | could not find csv xslt document for {} {}", messageType, messageSubType);
            throw new IOException("could not find csv xslt document");
        }
        // When several files match, the last one in the order listFiles returned is used; no
        // sorting is applied here.
        return files.get(files.size() - 1);
    }

    public Map<XsltFileKey, Boolean> getXsltFilesMap() {
        return xsltFilesMap;
    }

    /**
     * Replaces the whole map, so later reads through getXsltFilesMap see the caller's map instead
     * of the original ConcurrentHashMap.
     */
    public void setXsltFilesMap(Map<XsltFileKey, Boolean> xsltFilesMap) {
        this.xsltFilesMap = xsltFilesMap;
    }

    /**
     * Value key over sedexId, language, message type and subtype. equals and hashCode both treat
     * null fields as equal to each other, so keys with nulls still work in the map.
     */
    public static class XsltFileKey {
        String sedexId;
        String language;
        String messageType;
        String messageSubtype;

        public XsltFileKey(String sedexId, String language, String messageType, String messageSubtype) {
            this.sedexId = sedexId;
            this.language = language;
            this.messageType = messageType;
            this.messageSubtype = messageSubtype;
        }

        @Override
        public int hashCode() {
            // Each field is folded in as 31 * result + fieldHash, with null counting as 0. For an
            // all-null key this gives 1, then 31, 961, 29791 and 923521.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((language == null) ? 0 : language.hashCode());
            result = prime * result + ((messageSubtype == null) ? 0 : messageSubtype.hashCode());
            result = prime * result + ((messageType == null) ? 0 : messageType.hashCode());
            result = prime * result + ((sedexId == null) ? 0 : sedexId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            XsltFileKey other = (XsltFileKey) obj;
            if (language == null) {
                if (other.language != null) {
                    return false;
                }
            } else if (!language.equals(other.language)) {
                return false;
            }
            if (messageSubtype == null) {
                if (other.messageSubtype != null) {
                    return false;
                }
            } else if (!messageSubtype.equals(other.messageSubtype)) {
                return false;
            }
            if (messageType == null) {
                if (other.messageType != null) {
                    return false;
                }
            } else if (!messageType.equals(other.messageType)) {
                return false;
            }
            if (sedexId == null) {
                if (other.sedexId != null) {
                    return false;
                }
            } else if (!sedexId.equals(other.sedexId)) {
                return false;
            }
            return true;
        }

    }

}
