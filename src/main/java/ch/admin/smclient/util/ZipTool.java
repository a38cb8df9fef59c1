/*
 * Reads, builds and rewrites message ZIP archives on disk, and measures the XML messages inside
 * them. Most queries open the archive with Commons Compress, walk its entries and filter them
 * through isMatch. isMatch matches a case-insensitive prefix and skips anything under the
 * attachments directory. A file without a .zip extension is treated as a single plain message and
 * sized by its length. Adding and removing entries both go through addOrRemoveFilesToZip, which
 * writes a fresh archive to a temp file, moves it over the original, and keeps a timestamped
 * backup if copying fails.
 */
package ch.admin.smclient.util;

import ch.admin.smclient.service.ElmDomains;
import ch.admin.smclient.service.StatusCode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stateless utility: every method is static, and the only shared state is the SecureRandom and
 * the temp directory path read once at class load.
 */
public class ZipTool {

    private static final Logger log = LoggerFactory.getLogger(ZipTool.class);
    /**
     * Prefix of generated message names, see getMessageNamePrefix.
     */
    public static final String DATA_FILE_PREFIX = "data_";
    /**
     * Envelope files are recognised by this prefix together with a .xml ending, both compared in
     * lower case.
     */
    public static final String ENVL_FILE_PREFIX = "envl_";
    /** Name of the attachment directory within a message .zip. */
    public static final String ATTACHMENT_DIR = "attachments";
    /**
     * A decimal 10,000,000 bytes, not 10 MiB (10,485,760).
     */
    public static final long BIG_MESSAGE_THRESHOLD_BYTES = 10_000_000;
    public static final int BIG_MESSAGE_THRESHOLD_NB_XML_FILES = 100;
    /**
     * Shared for both message names and temp directory names; SecureRandom is safe for concurrent
     * use, so no locking is needed.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Read once when the class is loaded, so later changes to the java.io.tmpdir property do not
     * affect createTempDir(String).
     */
    private static final String tmpdir = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
    /**
     * Entry-name prefixes for ELM messages; isMatch compares them case-insensitively, so TAX and
     * tax both match.
     */
    private static final String TAX = "Tax";
    private static final String TAX5 = "Tax5";
    private static final String ORD5 = "ORD5";
    private static final String TUC5 = "TUC5";

    /**
     * Delegates with no deletion list and no invalid archive, so every existing entry is copied
     * unless overwrite is set and it is one of the new files under folder. folder is
     * prepended to each new entry name, with a slash added when missing; a blank folder puts the
     * files at the archive root.
     */
    public static File addFilesToZip(File zipFile, String folder, boolean overwrite, File... files) throws IOException {
        return addOrRemoveFilesToZip(zipFile, folder, overwrite, null, null, files);
    }

    /**
     * Writes the whole stream as one entry named name; neither the input nor the archive stream is
     * closed here, so the caller owns both.
     */
    public static void copyZipEntry(InputStream is, ZipArchiveOutputStream out, String name) throws IOException {
        out.putArchiveEntry(new ZipArchiveEntry(name));
        IOUtils.copy(is, out);
        out.closeArchiveEntry();
    }

    /**
     * Adds files to a ZIP archive.
     *
     * @param zipFile File pointing to the ZIP archive
     * @param files Files to add to the ZIP
     * @return the updated ZIP file
     * @throws IOException if the ZIP file cannot be read or written
     */
    public static File addFilesToZip(File zipFile, File... files) throws IOException {
        // Empty folder and no overwrite: entries already present are kept and the new files are
        // appended after them at the root.
        return addFilesToZip(zipFile, "", false, files);
    }

    /**
     * With overwrite set, existing root entries whose names equal a new file's name are dropped
     * before the file is appended.
     */
    public static File addFilesToZip(File zipFile, boolean overwrite, File... files) throws IOException {
        return addFilesToZip(zipFile, "", overwrite, files);
    }

    public static void createZipFile(File newZip, Collection<File> files, String baseDir) throws IOException {
        // Checked up front because entry names are cut from each absolute path by baseDir's
        // length.
        if (baseDir == null) {
            throw new IOException("Base directory can't be null");
        }

        // An existing file is not removed; the FileOutputStream below truncates it, so the result
        // holds only the given files.
        if (!newZip.exists()) {
            newZip.createNewFile();
        }

        ZipArchiveOutputStream zOut = null;
        // create ZipOutputStream to write to the zip file
        try {
            zOut = new ZipArchiveOutputStream(new FileOutputStream(newZip));

            // loop through files to add to zip file
            for (File f : files) {
                // check to ensure file exists
                if (!f.exists()) {
                    // Missing files are skipped silently, so the archive can hold fewer entries
                    // than the collection; an empty collection still yields a valid empty archive.
                    continue;
                }
                // construct the input stream for the file
                InputStream in = new BufferedInputStream(new FileInputStream(f));

                try {
                    // get the relativer file location and use that as the entry name
                    String name = f.getAbsolutePath().substring(baseDir.length());
                    if (name.startsWith(File.separator)) {
                        name = name.substring(1);
                    }
                    // Backslashes become forward slashes so entry names use the ZIP separator on
                    // any platform; for example, sub\a.xml becomes sub/a.xml.
                    String normalizedName = new String(name.replaceAll("\\\\", "/").getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                    log.debug("createZipFile() after replace: {}", normalizedName);
                    // construct a new zip entry
                    zOut.putArchiveEntry(new ZipArchiveEntry(normalizedName));
                    IOUtils.copy(in, zOut);
                    zOut.closeArchiveEntry();
                } finally {
                    // Each input is closed after its own entry, so a long collection does not hold
                    // many file handles open.
                    IOUtils.closeQuietly(in);
                }
            }
        } finally {
            // Closing finishes the archive by writing its central directory; until then the file
            // cannot be read as a ZIP.
            IOUtils.closeQuietly(zOut);
        }
    }

    /**
     * Zip a directory without baseDir and delete the directory afterwards.
     *
     * @param directory
     *
     * @return Zip file
     * @throws IOException
     */
    public static File zipDirectory(File directory) throws IOException {
        // The archive is created next to the directory; for example, /work/msg becomes
        // /work/msg.zip.
        File newZip = new File(directory.getParentFile(), directory.getName() + ".zip");

        // Only top-level files of any extension are listed, so subdirectories are not archived.
        // Entry names are bare file names because baseDir is the directory itself.
        Collection<File> files = FileUtils.listFiles(directory, null, false);
        createZipFile(newZip, files, directory.getAbsolutePath());

        // Runs only after createZipFile returned, so a failed zip leaves the directory in place.
        // forceDelete removes the whole tree, including subdirectories that were not archived.
        FileUtils.forceDelete(directory);

        return newZip;
    }

    public static List<String> getAttachmentEntries(File zipFile, String messageEntryName) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        log.debug("getAttachmentEntries(): encoding {}", zip.getEncoding());
        // take only the attachment file with the same suffix than the message
        String entrySuffix = "";
        if (messageEntryName != null) {
            entrySuffix = getMessageSuffix(messageEntryName);
        }

        List<String> result = new ArrayList<>();
        try {
            Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                String entryName = new String(entry.getName().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                // Uses contains, not startsWith, so the attachment folder may sit at any depth of
                // the entry path; directory entries themselves are skipped.
                if (entryName.contains(ATTACHMENT_DIR + entrySuffix) && !entry.isDirectory()) {
                    log.debug("getAttachmentEntries(): {}", entryName);
                    result.add(entryName);
                }
            }
        } finally {
            ZipFile.closeQuietly(zip);
        }
        return result;
    }

    /**
     * Returns the text from the first underscore up to the last .xml, or to the end when .xml is
     * absent or at index 0. For example, data_123_abc.xml gives _123_abc, and a name with no
     * underscore gives an empty string. The leading underscore is kept, which the
     * attachments-folder and invalid-directory names rely on.
     */
    public static String getMessageSuffix(String messageEntryName) {
        int toIndex = messageEntryName.lastIndexOf(".xml");
        toIndex = toIndex > 0 ? toIndex : messageEntryName.length();
        int fromIndex = messageEntryName.indexOf("_");
        return fromIndex != -1 ? messageEntryName.substring(fromIndex, toIndex) : "";
    }

    public static List<String> getAttachmentEntries(File zipFile) throws IOException {
        return getAttachmentEntries(zipFile, null);
    }

    /**
     * Returns the name of the entry corresponding to the name.
     *
     * @param zipFile A zip file
     * @param name Name of the entry
     * @return Name of the entry corresponding to the name or null
     */
    public static String getEntry(File zipFile, String name) {
        // Goes through getZipEntry(File, String), so the first non-attachment entry whose name
        // contains name wins, and an unreadable archive raises RuntimeException instead of
        // returning null.
        ZipArchiveEntry entry = getZipEntry(zipFile, name);
        if (entry != null) {
            return new String(entry.getName().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        }
        return null;
    }

    public static ZipArchiveEntry getZipEntry(File file, String entryName) {
        // The archive is closed before returning; callers here read only the entry's name and
        // size.
        try (ZipFile zipFile = ZipFile.builder().setFile(file).get()) {
            return getZipEntry(zipFile, entryName);
        } catch (IOException ex) {
            log.warn("Unable to read zipFile from messageLocation: {}", file, ex);
            throw new RuntimeException("Unable to read zipFile: " + file, ex);
        }
    }
    
    public static ZipArchiveEntry getZipEntry(ZipFile zip, String name) {
        Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
        while (entries.hasMoreElements()) {
            ZipArchiveEntry entry = entries.nextElement();
            String entryName = new String(entry.getName().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            // Substring match in archive order. With name data, both data_1.xml and mydata.xml
            // qualify, and whichever comes first is returned. Any path containing attachments is
            // never returned.
            if (!entryName.contains(ATTACHMENT_DIR) && entryName.contains(name)) {
                log.debug("getEntry(): {}", entryName);
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns the size of an uncompressed entry corresponding to the name.
     *
     * @param zipFile Zip file
     * @param name Name of the entry
     * @return Size of the uncompressed entry corresponding to the name or 0 if entry not found
     */
    public static long getEntrySize(File zipFile, String name) {
        // A non-ZIP file is taken to be the message itself, so its on-disk length is returned and
        // name is ignored.
        if (!isZipFile(zipFile)) {
            return zipFile.length();
        }
        ZipArchiveEntry entry = getZipEntry(zipFile, name);
        // A missing entry gives 0; otherwise the result is the uncompressed size recorded for the
        // first matching entry.
        return entry == null ? 0 : entry.getSize();
    }

    public static void extractZip(File zipFile, File location) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            // Canonical paths resolve .. segments and links, so the check below sees where each
            // entry would really land.
            String locationPath = location.getCanonicalPath();
            Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                File file = new File(location, entry.getName());
                // reject entries that would be written outside of the target location
                String filePath = file.getCanonicalPath();
                // Allows the target itself or anything strictly inside it; appending the separator
                // stops /out2/x from passing as inside /out. One rejected entry aborts the whole
                // extraction, but files already written stay.
                if (!filePath.equals(locationPath) && !filePath.startsWith(locationPath + File.separator)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                // File entries may come without a preceding directory entry, which is why the
                // parent is created for files below.
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    // An existing file at this path is overwritten.
                    FileOutputStream fos = new FileOutputStream(file);
                    try (InputStream entryIS = zip.getInputStream(entry)) {
                        IOUtils.copy(entryIS, fos);
                    } finally {
                        IOUtils.closeQuietly(fos);
                    }
                }
            }
        } finally {
            ZipFile.closeQuietly(zip);
        }
    }

    /**
     * Builds data_, then a number from the shared SecureRandom, then name; the result is not
     * checked for uniqueness.
     */
    public static String getMessageNamePrefix(String name) {
        return DATA_FILE_PREFIX + Math.abs(random.nextLong() + 1) + name;
    }

    /**
     * Picks a random M-prefixed name under the system temp directory and creates it with any
     * missing parents; forceMkdir throws IOException if it cannot.
     */
    public static File createTempDir(String suffix) throws IOException {
        File tmp = getTempFileName(suffix);
        FileUtils.forceMkdir(tmp);
        return tmp;
    }

    /**
     * Same as above but under tempDir, which need not exist yet because forceMkdir creates
     * parents.
     */
    public static File createTempDir(final File tempDir, String suffix) throws IOException {
        File tmp = getTempFileName(tempDir, suffix);
        FileUtils.forceMkdir(tmp);
        return tmp;
    }

    public static String changeExtension(String originalName, String newExtension) {
        // Only the last dot counts, and newExtension must carry its own dot. For example, a.b.txt
        // with .xml gives a.b.xml, and a name without a dot just gets the extension appended.
        int lastDot = originalName.lastIndexOf(".");
        if (lastDot != -1) {
            return originalName.substring(0, lastDot) + newExtension;
        } else {
            return originalName + newExtension;
        }
    }

    /**
     * Removes files from a zip file corresponding to omitted attachments or invalid messages.
     *
     * @param messageLocation The location of the ZIP
     * @param invalidFolder invalid messages output folder
     * @param invalidMessages List of files to remove
     * @return the file without the removed files
     * @throws IOException if the ZIP file cannot be read or written
     */
    public static File removeFilesFromZip(File messageLocation, File invalidFolder, List<String> invalidMessages) throws IOException {//NOSONAR
        // Only this file's name is used, to name the per-suffix directories inside invalidFolder;
        // the file itself is never written.
        File invalidZip = new File(invalidFolder, messageLocation.getName());
        // Replaces each name in the caller's list by its suffix in place. The list must be
        // mutable, and afterwards holds values like _123 instead of data_123.xml.
        for (int i = 0; i < invalidMessages.size(); i++) {
            String invalidMessage = invalidMessages.get(i);
            invalidMessage = getMessageSuffix(invalidMessage);
            invalidMessages.set(i, invalidMessage);
        }
        log.debug("removing files {} from {}", invalidMessages, messageLocation);
        // No files are added, so the rewrite only drops entries whose suffix is listed and copies
        // them out under invalidFolder.
        return addOrRemoveFilesToZip(messageLocation, null, false, invalidMessages, invalidZip);
    }

    public static boolean isGroupedMessage(File messageLocation) {
        // Grouped means more than one message entry; a non-ZIP location is never grouped.
        return hasMoreFileThan(1, messageLocation);
    }
    
    public static boolean isElmMessage(File messageLocation) {
        // Decided by extension alone, without opening the file.
        boolean isZipFileMessageLocation = isZipFile(messageLocation);
        if(!isZipFileMessageLocation) {
            return false;
        }
        
        try (ZipFile zipFile = ZipFile.builder().setFile(messageLocation).get()) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry zipArchiveEntry = entries.nextElement();
                String messagePrefix = TAX;
                boolean isMatchMessagePrefix = isMatch(zipArchiveEntry, messagePrefix);
                String messagePrefix5 = TAX5;
                boolean isMatchMessagePrefix5 = isMatch(zipArchiveEntry, messagePrefix5);
                String messagePrefixOrd5 = ORD5;
                boolean isMatchMessagePrefixOrd5 = isMatch(zipArchiveEntry, messagePrefixOrd5);
                String messagePrefixTUC5 = TUC5;
                boolean isMatchMessagePrefixTUC5 = isMatch(zipArchiveEntry, messagePrefixTUC5);                
                // One matching top-level, non-attachment entry is enough, and the walk stops
                // there.
                if(isMatchMessagePrefix || isMatchMessagePrefix5 || isMatchMessagePrefixOrd5 || isMatchMessagePrefixTUC5) {
                    return true;
                }
            }
            return false;
        } catch (IOException ex) {
            log.warn("Unable to read zipFile from messageLocation: {}", messageLocation, ex);
            throw new RuntimeException("Unable to read zipFile: " + messageLocation, ex);
        }
    }

    public static boolean hasMoreFileThan(int number, File messageLocation) {
        if (!isZipFile(messageLocation)) {
            return false;
        }
        
        try (ZipFile zipFile = ZipFile.builder().setFile(messageLocation).get()) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            int count = 0;
            // Counting stops once it exceeds number, so at most number + 1 matches are read. With
            // number 1, the walk ends at the second message entry and returns true.
            while (entries.hasMoreElements() && count <= number) {
                ZipArchiveEntry zipArchiveEntry = entries.nextElement();                
                // An entry counts if it starts with the message XML base name or with Tax, in
                // either case.
                if(isMatch(zipArchiveEntry, StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix())
                       || isMatch(zipArchiveEntry, TAX)) {
                    count++;
                }
            }
            return count > number;
        } catch (IOException e) {
            log.error("unable to read zipfile {}", messageLocation, e);
            // Unlike the other readers, a read failure here is logged and reported as false rather
            // than thrown.
            return false;
        }
    }
    
    public static boolean isZipFile(File messageLocation) {
        // Decided case-insensitively by extension only, so MSG.ZIP counts; the content is never
        // inspected.
        return FilenameUtils.getExtension(messageLocation.getName()).equalsIgnoreCase("zip");
    }

    private static boolean isMatch(ZipArchiveEntry zipArchiveEntry, String startWithFilter) {
        // The prefix applies to the full entry path, so sub/Tax.xml does not match, and any path
        // containing attachments is excluded.
        return zipArchiveEntry.getName().toLowerCase().startsWith(startWithFilter.toLowerCase())
                && !zipArchiveEntry.getName().contains(ATTACHMENT_DIR);
    }

    public static long getAllEntrySize(File zipLocation, String startWithFilter) {
        // Non-ZIP files are sized by their length, and startWithFilter is ignored.
        if (!isZipFile(zipLocation)) {
            return zipLocation.length();
        }
        
        try (ZipFile zipFile = ZipFile.builder().setFile(zipLocation).get()) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            long result = 0;
            while (entries.hasMoreElements()) {
                ZipArchiveEntry zipArchiveEntry = entries.nextElement();
                if(isMatch(zipArchiveEntry,startWithFilter)) {
                    // Sums the uncompressed sizes recorded in the archive; for example, matching
                    // entries of 300 and 700 bytes give 1000.
                    result += zipArchiveEntry.getSize();
                }
            }
            return result;
        } catch (IOException ex) {
            log.error("Unable to read zipfile {}", zipLocation, ex);
            throw new RuntimeException("Unable to read zipfile: " + zipLocation, ex);
        }
    }
    
    public static long calculateMessageSizeForPrinting(File zipLocation) {
        long messageSize;
        boolean isZipFile = isZipFile(zipLocation);
        if (isZipFile) {
            boolean isELMMessage = isElmMessage(zipLocation);
            if (isELMMessage) {
                // The prefix is chosen from the archive's path string: TAX5 (case-sensitive)
                // first, then the ORD5 and UC5 naming conventions. Otherwise Tax is used, which
                // also matches names starting with Tax5 because isMatch is prefix-based.
                if (zipLocation.toString().contains("TAX5")) {
                    messageSize = getAllEntrySize(zipLocation, TAX5);
                } else if (zipLocation.toString().contains(ElmDomains.ORD5.getFileNamingConvention())) {
                    messageSize = getAllEntrySize(zipLocation, ORD5);
                } else if (zipLocation.toString().contains(ElmDomains.UC5.getFileNamingConvention())) {
                    messageSize = getAllEntrySize(zipLocation, TUC5);
                } else {
                    messageSize = getAllEntrySize(zipLocation, TAX);
                }
            } else {
                // A single message is sized by its first matching entry; several are summed.
                boolean isGroupedMessage = isGroupedMessage(zipLocation);
                if (!isGroupedMessage) {
                    messageSize = getEntrySize(zipLocation, StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix());
                } else {
                    messageSize = getAllEntrySize(zipLocation, StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix());
                }
            }
        } else {
            // For a non-ZIP location, getEntrySize returns the file length.
            messageSize = getEntrySize(zipLocation, StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix());
        }
        return messageSize;
    }
    
    /**
     * Returns full entry names in archive order. The extension is not checked first, so a file
     * that cannot be read as an archive raises RuntimeException.
     */
    public static List<String> getEntriesNames(File zipLocation, String startWithFilter) {
        List<String> result = new ArrayList<>();
        
        try (ZipFile zipFile = ZipFile.builder().setFile(zipLocation).get()) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry zipArchiveEntry = entries.nextElement();
                if(isMatch(zipArchiveEntry,startWithFilter)) {
                    result.add(zipArchiveEntry.getName());
                }
            }
        } catch (IOException ex) {
            log.error("Unable to read zipfile {}", zipLocation, ex);
            throw new RuntimeException("Unable to read zipfile: " + zipLocation, ex);
        }
        
        return result;
    }

    public static boolean isXMLMessageSizeBiggerThan(long sizeInKB, File zipLocation) {
        // Threshold in bytes; for example, 10 KB gives 10240.
        final long sizeInB = sizeInKB * 1024;
        boolean isZipFile = isZipFile(zipLocation);
        if(!isZipFile) {
            // A plain file is compared by its length.
            return zipLocation.length() > sizeInB;
        }

        long result = 0;
        try (ZipFile zipFile = ZipFile.builder().setFile(zipLocation).get()) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            // Summing stops once the total passes the threshold, since the answer is then known.
            // With a 10240-byte limit, entries of 8000 and 4000 bytes end the walk at 12000.
            while (entries.hasMoreElements() && result <= sizeInB) {
                ZipArchiveEntry zipArchiveEntry = entries.nextElement();
                String fileNameSuffix = StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix();
                boolean isMatchFileNameSuffix = isMatch(zipArchiveEntry, fileNameSuffix);
                String messagePrefix = TAX;
                boolean isMatchMessagePrefix = isMatch(zipArchiveEntry, messagePrefix);
                String messagePrefix5 = TAX5;
                boolean isMatchMessagePrefix5 = isMatch(zipArchiveEntry, messagePrefix5);
                // Only message-named, Tax and Tax5 entries count; ORD5 and TUC5 entries and
                // attachments add nothing.
                if(isMatchFileNameSuffix || isMatchMessagePrefix || isMatchMessagePrefix5) {
                    result += zipArchiveEntry.getSize();
                }
            }
        } catch (IOException ex) {
            log.error("Unable to read zipfile {}", zipLocation, ex);
            throw new RuntimeException("Unable to read zipfile: " + zipLocation, ex);
        }
        return result > sizeInB;
    }

    public static boolean isEnvelope(File file) {
        String filenameLower = file.getName().toLowerCase();
        // Both checks are case-insensitive: ENVL_1.XML is an envelope, data_1.xml is not.
        return (filenameLower.startsWith(ENVL_FILE_PREFIX) && (file.getName().toLowerCase().endsWith(".xml")));
    }

    /**
     * Rewrites zipFile into a temp archive. Each old entry is copied unless it is overwritten by a
     * new file or its suffix is listed in toDelete; a deleted entry is written out under
     * invalidZipFile's parent instead. The new files are then appended under folder. Only after
     * the streams close is the temp file moved over the original. invalidZipFile must be set
     * whenever toDelete is.
     */
    private static File addOrRemoveFilesToZip(File zipFile, String folder, boolean overwrite, List<String> toDelete, File invalidZipFile, File... files) throws IOException {//NOSONAR
        // Created in the default temp directory with the archive's name as prefix, so the move
        // below may cross file systems; in that case the atomic move fails and the plain move is
        // used.
        File tempFile = File.createTempFile(zipFile.getName(), ".zip");
        ZipArchiveOutputStream out = null;
        ZipFile readZipFile = null;
        // Overwrite compares the entry names below folder with these bare file names.
        List<String> names = Arrays.stream(files).map(File::getName).collect(Collectors.toList());
        // A slash is appended so folder a gives entries such as a/x.xml; blank folders are left
        // alone so files land at the root.
        if (StringUtils.isNotBlank(folder) && !folder.endsWith("/")) {
            folder += "/";
        }

        try {
            out = new ZipArchiveOutputStream(new FileOutputStream(tempFile));

            // Copy all the entries from the old ZIP file to the new archive
            if (zipFile.length() > 0L) {
                readZipFile = new ZipFile(zipFile);
                Enumeration<ZipArchiveEntry> entries = readZipFile.getEntries();

                while (entries.hasMoreElements()) {
                    ZipArchiveEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // Deletion is by suffix. With toDelete [_123], data_123.xml has suffix _123
                    // and is removed, while attachments_123/f.pdf has suffix _123/f.pdf and is
                    // kept.
                    String suffix = getMessageSuffix(name);
                    if ((overwrite && name.startsWith(folder) && names.contains(name.substring(folder.length()))) || shouldBeRemoved(toDelete, suffix)) {
                        // current file is removed or is overwritten
                        if (shouldBeRemoved(toDelete, suffix)) {
                            // copy the removed file to the invalid folder
                            File invalidDir = getInvalidDirName(invalidZipFile, zipFile, suffix);
                            File invalidFile = new File(invalidDir, name);
                            // reject entries that would be written outside of the invalid directory
                            String invalidDirPath = invalidDir.getCanonicalPath();
                            String invalidFilePath = invalidFile.getCanonicalPath();
                            // Keeps the copy strictly inside invalidDir; a name climbing out with
                            // .. aborts the whole rewrite and leads to the backup below.
                            if (!invalidFilePath.startsWith(invalidDirPath + File.separator)) {
                                throw new IOException("Zip entry is outside of the target directory: " + name);
                            }
                            // openOutputStream creates missing parent directories, so entry paths
                            // with folders are recreated under invalidDir.
                            try (FileOutputStream invalidFileOS = FileUtils.openOutputStream(invalidFile);
                                    InputStream entryIS = readZipFile.getInputStream(entry)) {
                                IOUtils.copy(entryIS, invalidFileOS);
                            }
                        }
                        // Skipping the copy here is what removes or replaces the entry in the new
                        // archive.
                        continue;
                    }
                    try (InputStream entryIS = readZipFile.getInputStream(entry)) {
                        copyZipEntry(entryIS, out, name);
                    }
                }
            }

            // Add the new files
            for (File f : files) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
                    // New entries come after the copied ones; without overwrite, an existing entry
                    // of the same name is kept as well.
                    out.putArchiveEntry(new ZipArchiveEntry(folder + f.getName()));
                    IOUtils.copy(in, out);
                    out.closeArchiveEntry();
                }
            }
        } catch (Exception e) {
            // Backup the given ZIP file if something goes wrong
            File parentFile = zipFile.getParentFile();
            // The backup goes to the grandparent directory when there is one, else to the parent,
            // named like msg.zip.<epoch seconds>.safe.zip. The original is still intact, because
            // writing happened only in the temp file.
            File parentParentFile = parentFile != null ? parentFile.getParentFile() : null;
            long epochSeconds = Instant.now().getEpochSecond();
            String suffix = "." + epochSeconds + ".safe.zip";
            File backupZipFile = parentParentFile != null ? new File(parentParentFile, zipFile.getName() + suffix) : new File(parentFile, zipFile.getName() + suffix);
            log.error("Error while adding files to zip file, copying original ZIP to {} for backup", backupZipFile.getAbsolutePath(), e);
            IOUtils.closeQuietly(out);
            FileUtils.deleteQuietly(tempFile);
            Files.copy(zipFile.toPath(), backupZipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // The original exception is rethrown after the backup, so callers still see the
            // failure.
            throw e;

        } finally {
            // Both streams must be closed before the move, because closing out writes the
            // archive's central directory.
            IOUtils.closeQuietly(readZipFile);
            IOUtils.closeQuietly(out);
        }

        // Update the original ZIP file: replace it with the temporary one
        log.info("Update original ZIP file {}", zipFile.getAbsolutePath());
        // Reached only when nothing escaped above. The atomic move is tried first, and any
        // IOException falls back to a plain replacing move; the temp file is deleted quietly
        // either way in case it is still there.
        try {
            // Use atomic move if possible
            Files.move(tempFile.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicMoveNotSupportedOrFailed) { // NOSONAR
            // Use normal move (not atomic)
            Files.move(tempFile.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Clean up
            FileUtils.deleteQuietly(tempFile);
        }

        // A fresh absolute File for the same path, now holding the rewritten archive.
        return new File(zipFile.getAbsolutePath());
    }

    private static boolean shouldBeRemoved(List<String> toDelete, String suffix) {
        // A null list means nothing is removed, as when files are only added.
        return toDelete != null && toDelete.contains(suffix);
    }

    private static File getInvalidDirName(File invalidZipFile, File zipFile, String suffix) {
        // For example, invalidFolder/msg.zip with suffix _123 gives invalidFolder/msg_123.
        String filename = FilenameUtils.getBaseName(invalidZipFile.getName()) + suffix;
        File dir = new File(invalidZipFile.getParentFile(), filename);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    private static File getTempFileName(String suffix) {
        // Uses the temp directory captured at class load.
        return getRandomTempFileName(new File(tmpdir), suffix);
    }

    private static File getTempFileName(final File tempDir, String suffix) {
        return getRandomTempFileName(tempDir, suffix);
    }

    private static File getRandomTempFileName(File dir, String suffix) {
        // The name is M, then the absolute value of the random long plus one, then the suffix;
        // nothing checks that the path is free.
        long n = random.nextLong();
        return new File(dir, "M" + Math.abs(n + 1) + suffix); //$NON-NLS-1$
    }
}
