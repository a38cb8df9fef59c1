/*
 * Applies an XSLT stylesheet to an XML document, given either as files or as streams. Both public
 * methods wrap their arguments in StreamSource and StreamResult objects and pass them to one
 * private method. That method builds a fresh Transformer from the stylesheet on every call, sets
 * the parameters, and reports a TransformerException as an IOException.
 */
package ch.admin.smclient.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;

/**
 * XSLT transformation of an XML document with a stylesheet; each entry of parameters becomes a
 * stylesheet parameter (none when null).
 */
public final class TransformerHelper {

    private TransformerHelper() {
    }

    public static void transform(File xml, File xsl, File out, Map<String, Object> parameters) throws IOException {
        // The try-with-resources closes all three streams, even when the transformation throws,
        // and openOutputStream creates the output file's missing parent directories.
        try (InputStream in = FileUtils.openInputStream(xml); InputStream style = FileUtils.openInputStream(xsl);
                OutputStream result = FileUtils.openOutputStream(out)) {
            // The file URIs serve as system ids, so relative references inside the document or
            // stylesheet resolve against each file's own directory.
            transform(new StreamSource(in, xml.toURI().toString()), new StreamSource(style, xsl.toURI().toString()),
                    new StreamResult(result), parameters);
        }
    }

    public static void transform(InputStream xml, InputStream xsl, OutputStream out, Map<String, Object> parameters)
            throws IOException {
        transform(new StreamSource(xml), new StreamSource(xsl), new StreamResult(out), parameters);
    }

    private static void transform(Source xml, Source xsl, StreamResult out, Map<String, Object> parameters) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer(xsl);
            if (parameters != null) {
                for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                    transformer.setParameter(parameter.getKey(), parameter.getValue());
                }
            }
            transformer.transform(xml, out);
        } catch (TransformerException e) {
            throw new IOException("could not transform " + xml.getSystemId(), e);
        }
    }
}
