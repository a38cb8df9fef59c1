/*
 * Builds, extends, inspects and extracts zip archives with Commons Compress, and names temporary
 * directories and message files. Appending moves the archive aside, streams its old entries into a
 * freshly written archive at the original path, then adds the new files. Creation names entries
 * relative to a base directory. Lookups scan entries by substring and keep attachment entries
 * apart from the rest. One shared SecureRandom supplies the numbers in temp directory names and
 * message prefixes.
 */
package ch.admin.smclient.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

public class ZipTool {

    private static final LogProvider log = Logging.getLogProvider(ZipTool.class);

    /**
     * The prefix getMessageNamePrefix puts before its random number.
     */
    public static final String DATA_FILE_PREFIX = "data_";

    public static final String ENVL_FILE_PREFIX = "envl_";

    /**
     * Matched as a substring anywhere in an entry name, so both "x/attachments/a.pdf" and
     * "myattachmentsfile" count.
     */
    public static final String ATTACHMENT_DIR = "attachments";

    /**
     * Shared by all static helpers for the random parts of generated names.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Read once at class load; getTempFileName(String) places its names in this directory.
     */
    private static final String tmpdir = System.getProperty("java.io.tmpdir");

    /**
     * Like {@link #addFilesToZip(File, String, boolean, File...)} but without
     * overwrite and folder.
     * 
     * @param zipFile
     * @param files
     * @return
     * @throws IOException
     */
    public static File addFilesToZip(File zipFile, File... files)
            throws IOException {
        // An empty folder puts the files at the archive root, because the folder check skips blank
        // names.
        return addFilesToZip(zipFile, "", false, files);
    }
    /**
     * Like {@link #addFilesToZip(File, String, boolean, File...)} but without
     * folder.
     * 
     * @param zipFile
     * @param overwrite
     * @param files
     * @return
     * @throws IOException
     */
    public static File addFilesToZip(File zipFile, boolean overwrite,
            File... files) throws IOException {
        return addFilesToZip(zipFile, "", overwrite, files);
    }
    
    /**
     * Adds the files to the zip file located in <code>zipFile</code>. Note: The
     * target file has to be a zip file. It does <b>NOT</b> combine zips (has to
     * be zipped). Content of the zip has to be files, so no directories are
     * zipped into the zip.
     * 
     * If <code>overwrite</code> is <code>true</code> then all existing files
     * with same names will be replaced.
     * 
     * The files will be put into the given <code>folder</code> within the
     * zip.
     * 
     * @param zipFile
     * @param folder
     * @param overwrite
     * @param files
     * @return
     * @throws IOException
     */
    public static File addFilesToZip(File zipFile, String folder,
            boolean overwrite, File... files) throws IOException {
        // Only a unique path is needed: the file is deleted at once so moveFile can take its
        // place. zipFile's name serves as the prefix, and File.createTempFile rejects prefixes
        // shorter than three characters.
        File tempFile = File
                .createTempFile(zipFile.getName(), ".zip");
        ZipArchiveInputStream zin = null;
        ZipArchiveOutputStream out = null;
        
        // With overwrite set, these bare file names are compared with the entry names below
        // folder, so "docs/a.txt" is replaced when a.txt is added to folder "docs".
        List<String> names = new ArrayList<String>(files.length);
        for (File file : files) {
            names.add(file.getName());
        }
        
        // Add trailing '/' to folder name
        if (StringUtils.isNotBlank(folder) && !folder.endsWith("/")) {
            // E.g. "docs" becomes "docs/", so a.txt is stored as "docs/a.txt"; a blank folder
            // stays empty.
            folder = folder + "/";
        }

        boolean restore = false;
        try {
            // moveFile requires an absent target, hence the delete first; after the move,
            // zipFile's path is free to be written from scratch.
            FileUtils.forceDelete(tempFile);
            FileUtils.moveFile(zipFile, tempFile);
            restore = true;
            
            zin = new ZipArchiveInputStream(new FileInputStream(tempFile));
            out = new ZipArchiveOutputStream(new FileOutputStream(zipFile));
            
            // Copy old zip to new zip
            ZipArchiveEntry entry = zin.getNextZipEntry();

            while (entry != null) {
                String name = entry.getName();
                // skip if overwrite and the file is one of the new files
                if( overwrite && name.startsWith(folder) && names.contains(name.substring(folder.length()))){
                    entry = zin.getNextZipEntry();
                    continue;
                }
                // Only the name is carried into the new entry; the old entry's other attributes
                // are not passed on.
                out.putArchiveEntry(new ZipArchiveEntry(name));
                // zin yields only the current entry's data here, stopping at the entry boundary.
                IOUtils.copy(zin, out);
                out.closeArchiveEntry();
                entry = zin.getNextZipEntry();
            }

            // Copy files
            for (File f : files) {
                InputStream in = new BufferedInputStream(new FileInputStream(f));
                try {

                    out.putArchiveEntry(new ZipArchiveEntry(folder + f.getName()));
                    IOUtils.copy(in, out);
                    out.closeArchiveEntry();
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            restore = false;
        } finally {
            // Runs on success and failure alike; both streams are closed before the temp copy is
            // deleted. On a failure after the move, the original is copied back over the partial
            // archive first.
            IOUtils.closeQuietly(zin);
            IOUtils.closeQuietly(out);
            if (restore) {
                FileUtils.copyFile(tempFile, zipFile);
            }
            FileUtils.forceDelete(tempFile);
        }

        return zipFile;
    }

    public static void createZipFile(File newZip, List<File> files, String baseDir)
            throws IOException {
        // baseDir is cut off each absolute path by length, so it must lead every file's absolute
        // path; e.g. baseDir "/tmp/m" and file "/tmp/m/sub/a.xml" give the entry "sub/a.xml".
        if(baseDir == null){
            throw new IOException("Base directory can't be null");
        }
        
        // An existing file is kept here and then truncated by the FileOutputStream below.
        if(!newZip.exists()){
            newZip.createNewFile();
        }
        
        ZipArchiveOutputStream zOut = null;
        try {
            zOut = new ZipArchiveOutputStream(new FileOutputStream(newZip));
            for (File f : files) {
                // Files that do not exist are skipped without error.
                if (!f.exists()) {
                    continue;
                }

                InputStream in = new BufferedInputStream(new FileInputStream(f));
                try {
                    // "strip" base dir from name
                    String name = f.getAbsolutePath().substring(baseDir.length());
                    // remove '/'
                    if (name.startsWith(File.separator)) {
                        // Drops the single separator left between baseDir and the rest of the
                        // path.
                        name = name.substring(1);
                    }
                    
                    // Backslashes become forward slashes, so Windows paths use zip separators,
                    // e.g. "sub\a.xml" becomes "sub/a.xml"; the UTF-8 encode and decode returns
                    // the same text for any string without unpaired surrogates.
                    String normalizedName = new String(name.replaceAll("\\\\", "/").getBytes("UTF8"), "UTF8");
                    log.debug("createZipFile() after replace:" + normalizedName);
                    zOut.putArchiveEntry(new ZipArchiveEntry(normalizedName));
                    IOUtils.copy(in, zOut);
                    zOut.closeArchiveEntry();
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
        } finally {
            IOUtils.closeQuietly(zOut);
        }
    }

    /**
     * Returns all entries below the attachments directory
     */
    public static List<String> getAttachmentEntries(File zipFile)
            throws IOException {
        // ZipFile lists entries from the archive's central directory.
        ZipFile zip = new ZipFile(zipFile);
        String encoding = zip.getEncoding();
        log.debug("getAttachmentEntries(): encoding " + encoding);
        List<String> result = new ArrayList<String>();
        try {
            Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                String entryName = new String(entry.getName().getBytes("UTF8"), "UTF8");
                // Any non-directory entry whose name contains "attachments" anywhere is returned,
                // e.g. both "attachments/a.pdf" and "x/attachments/b.pdf", in listing order.
                if (entryName.indexOf(ATTACHMENT_DIR) != -1
                        && !entry.isDirectory()) {
                    log.debug("getAttachmentEntries(): " + entryName);
                    result.add(entryName);

                }
            }
        } finally {
            zip.close();
        }
        return result;
    }

    /**
     * Returns name of first zip entry that contains <code>name</code> and
     * doesn't contain 'attachments'
     */
    public static String getEntry(File zipFile, String name)
        throws IOException {
        // Null when no entry matches; otherwise the matching entry's name.
        ZipArchiveEntry entry = getZipEntry(zipFile,name);
        if(entry != null){
            String entryName = new String(entry.getName().getBytes("UTF8"), "UTF8");
            return entryName;
        }
        return null;
    }

    /**
     * Get the first zip entry in the file whose name contains the given name
     * and doesn't contain the attachment directory.
     * 
     * @param zipFile
     * @param name
     * @return
     * @throws IOException
     */
    public static ZipArchiveEntry getZipEntry(File zipFile, String name)
            throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                String entryName = new String(entry.getName().getBytes("UTF8"), "UTF8");
                // The first match in listing order wins, e.g. name "envl_" selects "envl_1.xml"
                // but never "attachments/envl_2.xml"; an empty name matches the first
                // non-attachment entry.
                if (!(entryName.indexOf(ATTACHMENT_DIR) != -1)
                        && entryName.indexOf(name) != -1) {
                    log.debug("getEntry():" + entryName);
                    return entry;

                }
            }
        } finally {
            zip.close();
        }
        return null;
    }

    /**
     * Get the size of the first zip entry whose name contains the given name
     * and doesn't contain the attachment directory.
     * 
     * @param zipFile
     * @param name
     * @return
     * @throws IOException
     */
    public static long getEntrySize(File zipFile, String name) throws IOException {
        ZipArchiveEntry entry = getZipEntry(zipFile, name);
        // Throws NullPointerException when no entry matches, because getZipEntry then returns
        // null.
        return entry.getSize();
    }

    
    /**
     * Extracts the given zip file to the given location.
     * 
     * @param zipFile
     * @param location
     * @throws IOException
     */
    public static void extractZip(File zipFile, File location)
            throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            // Canonical paths resolve ".." and links, so an entry like "../x" yields a path
            // outside basePath and is refused before anything is written for it.
            String basePath = location.getCanonicalPath();
            Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                File file = new File(location, entry.getName());
                // refuse entries that would be written outside of the location
                String targetPath = file.getCanonicalPath();
                // The separator is appended so that a sibling such as "/out2" does not pass as
                // lying inside "/out".
                if (!targetPath.equals(basePath)
                        && !targetPath.startsWith(basePath + File.separator)) {
                    throw new IOException("Zip entry outside of target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parents are created here because file entries need not be preceded by their
                    // directory entries.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    try (InputStream entryIS = zip.getInputStream(entry)) {
                        IOUtils.copy(entryIS, fos);
                    } finally {
                        IOUtils.closeQuietly(fos);
                    }
                }

            }
        } finally {
            zip.close();
        }
    }

    private static File getTempFileName(String suffix) {
        return getTempFileName(new File(tmpdir), suffix);
    }

    private static File getTempFileName(File dir, String suffix) {
        // Math.abs keeps a minus sign out of the name except for Long.MIN_VALUE, whose absolute
        // value stays negative; e.g. suffix "_d" gives "M" plus digits plus "_d" in the given
        // directory.
        long n = random.nextLong();
        return new File(dir, "M" + Long.toString(Math.abs(n)) + suffix);
    }

    /**
     * Gets a prefix for the message file for the given name
     * 
     * @param name
     * @return
     */
    public static String getMessageNamePrefix(String name) {
        // E.g. name "msg.xml" gives "data_", then random digits, then "msg.xml", with no separator
        // between the number and the name.
        return DATA_FILE_PREFIX + Math.abs(random.nextLong()) + name;
    }

    /**
     * Creates a temporary directory with suffix
     * 
     * @param suffix
     * @return
     * @throws IOException
     */
    public static File createTempDir(String suffix) throws IOException {
        // Only a name is drawn, nothing is reserved beforehand; forceMkdir also succeeds if a
        // directory of that name already exists.
        File tmp = getTempFileName(suffix);
        FileUtils.forceMkdir(tmp);
        return tmp;
    }

    /**
     * Changes the extension from <code>originalName</code> to
     * <code>newExtension</code>.
     * 
     * @param originalName
     * @param newExtension
     * @return
     */
    public static String changeExtension(String originalName,
            String newExtension) {
        // Only the last dot counts, and the new extension must bring its own dot: "a.b.xml" with
        // ".zip" gives "a.b.zip", and "readme" gives "readme.zip".
        int lastDot = originalName.lastIndexOf(".");
        if (lastDot != -1) {
            return originalName.substring(0, lastDot) + newExtension;
        } else {
            return originalName + newExtension;
        }
    }

}
