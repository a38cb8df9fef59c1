/*
 * Detects MIME types with the mime-util library, either from content read off a stream or from a
 * file name's extension, and reports the most specific subtype or whether the two sources agree.
 * The static initializer limits the encodings the encoding guesser considers, then registers the
 * magic-byte detector and an XML text handler before any lookup. The constructor and init repeat
 * that registration only where it is missing, so calling them again adds no duplicates. Name
 * lookups go through one shared extension detector, while content lookups use MimeUtil's
 * registered detectors.
 */
package ch.admin.smclient.util;

import eu.medsea.mimeutil.MimeException;
import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil;
import eu.medsea.mimeutil.MimeUtil2;
import eu.medsea.mimeutil.TextMimeDetector;
import eu.medsea.mimeutil.detector.ExtensionMimeDetector;
import eu.medsea.mimeutil.handler.TextMimeHandler;
import eu.medsea.util.EncodingGuesser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;

public class MimeTypeUtil {

    /**
     * A single instance, so that registerTextHandler finds it already registered on later init
     * calls.
     */
    private static final XmlMimeTypeHandler XML_MIME_TYPE_HANDLER =
            new XmlMimeTypeHandler();

    /**
     * Shared by every file-name lookup in getMimeTypesFromFileName.
     */
    private static final ExtensionMimeDetector EXTENSION_MIME_DETECTOR =
            new ExtensionMimeDetector();

    static {
        // Defining supported encodings of MimeUtil:
        // 'UTF-8' plus some other common ones and the default encoding.
        Set<String> encodings = new TreeSet<String>();
        encodings.add("UTF-8");
        encodings.add("ASCII");
        encodings.add("ISO-8859-1");
        // The platform default joins the set; because it is a TreeSet, a default equal to one of
        // the three names above is stored once.
        encodings.add(EncodingGuesser.getDefaultEncoding());
        EncodingGuesser.setSupportedEncodings(encodings);

        init();
    }
    
    private static void init() {
        String magicMime = "eu.medsea.mimeutil.detector.MagicMimeMimeDetector";
        // Registering only when the detector is absent keeps repeated init calls from adding it
        // twice.
        if (MimeUtil.getMimeDetector(magicMime) == null) {
            MimeUtil.registerMimeDetector(magicMime);
        }
        registerTextHandler(XML_MIME_TYPE_HANDLER);
    }

    @SuppressWarnings("unchecked")
    private static Collection getMimeTypesFromFileName(String fileName)
            throws MimeException {
        return EXTENSION_MIME_DETECTOR
                .getMimeTypesFileName(fileName);
    }

    /**
     * Calling this constructor is not required, the static initializer
     * already does the initialization.
     */
    public MimeTypeUtil() {
        init();
    }

    private static void registerTextHandler(TextMimeHandler handler) {
        // Same guard for the text handler: the contains check on the registered handlers decides
        // whether it is added.
        if (!TextMimeDetector.getRegisteredTextMimeHandlers().contains(handler)) {
            TextMimeDetector.registerTextMimeHandler(handler);
        }
    }

    @SuppressWarnings("unchecked")
    public static String getMostSpecificMimeType(InputStream in) {
        Collection mimeTypes = MimeUtil.getMimeTypes(in);
        return determainMostSpecificType(mimeTypes);
    }

    @SuppressWarnings("unchecked")
    public static String getMostSpecificMimeType(String fileName) {
        Collection mimeTypes = getMimeTypesFromFileName(fileName);
        return determainMostSpecificType(mimeTypes);
    }

    /**
     * The whole type of a file name, e.g. "application/pdf", or only its subtype; null for an unknown extension.
     */
    @SuppressWarnings("unchecked")
    public static String getMostSpecificMimeType(String fileName, boolean subTypeOnly) {
        MimeType mimeType = MimeUtil.getMostSpecificMimeType(getMimeTypesFromFileName(fileName));
        return mimeType == null ? null : subTypeOnly ? mimeType.getSubType() : mimeType.toString();
    }

    @SuppressWarnings("unchecked")
    private static String determainMostSpecificType(Collection<MimeType> mimeTypes) {
        // Only the subtype is returned, e.g. "xml" for application/xml, so callers never see the
        // major type.
        return MimeUtil.getMostSpecificMimeType(mimeTypes).getSubType();
    }

    public static boolean checkFileExtensionAgainstFileContent(File file,
            String name) throws FileNotFoundException {
        BufferedInputStream bin = new BufferedInputStream(new FileInputStream(
                file));
        try {
            return checkFileExtensionAgainstFileContent(bin, name);
        } finally {
            try {
                bin.close();
            } catch (IOException e) {
                // nothing more to read; a failed close does not change the result
            }
        }
    }

    /**
     * Checked if the mime type of the file detect out of the file content is
     * the same as file mime type base on the given file name.
     * 
     * @param in
     * @param fileName
     * @return
     */
    @SuppressWarnings("unchecked")
    public static boolean checkFileExtensionAgainstFileContent(
            InputStream in, String fileName) {
        Collection streamMimeTypes = MimeUtil.getMimeTypes(in);
        Collection<MimeType> fileMimeTypes = getMimeTypesFromFileName(fileName);
        // Keeps the types reported by both detectors, e.g. content {text/plain, application/xml}
        // and name {application/xml} give {application/xml}.
        Collection matches = CollectionUtils.intersection(streamMimeTypes,
                fileMimeTypes);
        // remove UNKOWN mime type, we only want 'good' results.
        matches.remove(MimeUtil2.UNKNOWN_MIME_TYPE);

        // True when at least one known type is shared by content and name; an overlap made only of
        // the unknown type counts as a mismatch.
        if (matches != null && matches.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
}
