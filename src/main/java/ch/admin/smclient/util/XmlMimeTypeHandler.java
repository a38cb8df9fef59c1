package ch.admin.smclient.util;

import eu.medsea.mimeutil.TextMimeType;
import eu.medsea.mimeutil.handler.TextMimeHandler;

/**
 * Text handler of the mime detection: text content that starts with an XML declaration is text/xml
 * (the type an .xml file name gives), not text/plain.
 */
public class XmlMimeTypeHandler implements TextMimeHandler {

    public boolean handle(TextMimeType mimeType, String content) {
        if (content != null && content.trim().startsWith("<?xml")) {
            mimeType.setMediaType("text");
            mimeType.setSubType("xml");
            return true;
        }
        return false;
    }
}
