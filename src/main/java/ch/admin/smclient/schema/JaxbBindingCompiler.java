package ch.admin.smclient.schema;

import com.sun.codemodel.JCodeModel;
import com.sun.tools.xjc.api.ErrorListener;
import com.sun.tools.xjc.api.S2JJAXBModel;
import com.sun.tools.xjc.api.SchemaCompiler;
import com.sun.tools.xjc.api.XJC;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.xerces.util.XMLCatalogResolver;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Generates the source of a JAXB binding from a XML Schema through the JAXB schema compiler (XJC). Dates (xs:date,
 * xs:dateTime, xs:gYear, xs:gYearMonth) are bound to java.util.Date through the print and parse methods of
 * web.XmlDateConverter.
 */
public class JaxbBindingCompiler {

  private static final String XML_SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";

  /** External binding file with the global date conversions. */
  private static final String DATE_BINDINGS = "xml-date-bindings.xjb";

  /**
   * The schema is read twice: once here for its target namespace and its imports, then by XJC. Its system id is the
   * file the catalog gives for its target namespace, so that relative imports resolve beside it.
   */
  public MapVfsCodeWriter generateJavaBindingsFromXsd(Reader xsd, File catalog) throws IOException {
    CachingRewindableReader schema = new CachingRewindableReader(xsd);
    CatalogImportResolver resolver = new CatalogImportResolver(catalog);

    String systemId = resolver.readSchema(new InputSource(schema), null);
    schema.close();

    final StringBuilder errors = new StringBuilder();
    ErrorListener errorListener = new ErrorListener() {
      public void error(SAXParseException e) {
        errors.append(e.getSystemId()).append(':').append(e.getLineNumber()).append(' ').append(e.getMessage())
            .append("\n");
      }

      public void fatalError(SAXParseException e) {
        error(e);
      }

      public void warning(SAXParseException e) {
      }

      public void info(SAXParseException e) {
      }
    };

    SchemaCompiler schemaCompiler = XJC.createSchemaCompiler();
    schemaCompiler.setErrorListener(errorListener);
    schemaCompiler.setEntityResolver(resolver);
    // no package-info: every generated class is handed to JAXBContext.newInstance, which takes no interfaces, so the
    // namespaces go into the annotations of the classes
    schemaCompiler.getOptions().packageLevelAnnotations = false;

    URL bindings = getClass().getResource(DATE_BINDINGS);
    schemaCompiler.parseSchema(new InputSource(bindings.toExternalForm()));

    InputSource source = new InputSource(schema);
    source.setSystemId(systemId);
    schemaCompiler.parseSchema(source);

    S2JJAXBModel model = schemaCompiler.bind();
    if (model == null) {
      throw new IOException("could not bind the schema " + systemId + "\n" + errors);
    }
    JCodeModel codeModel = model.generateCode(null, errorListener);
    if (errors.length() > 0) {
      throw new IOException("could not generate the binding of the schema " + systemId + "\n" + errors);
    }

    MapVfsCodeWriter codeWriter = new MapVfsCodeWriter();
    codeModel.build(codeWriter);
    return codeWriter;
  }

  /**
   * Resolves schema documents through the XML catalog. XJC names an imported document by its location alone, so the
   * namespace of each import is recorded when the importing document is read, and the catalog's public entries (one
   * per target namespace) are looked up with it.
   */
  private static class CatalogImportResolver implements EntityResolver {

    private final XMLCatalogResolver catalog;

    private final File catalogFile;

    /** Namespace of each imported location, keyed by its absolute location. */
    private final Map<String, String> importedNamespaces = new HashMap<String, String>();

    CatalogImportResolver(File catalogFile) {
      this.catalogFile = catalogFile;
      this.catalog = new XMLCatalogResolver(new String[] { catalogFile.getAbsolutePath() }, true);
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
      String namespace = publicId != null ? publicId : importedNamespaces.get(normalize(systemId));
      String resolved = namespace != null ? catalog.resolvePublic(namespace, systemId) : null;
      if (resolved == null && systemId != null) {
        resolved = catalog.resolveSystem(systemId);
      }
      if (resolved == null) {
        return null;
      }
      readSchema(new InputSource(resolved), resolved);
      return new InputSource(resolved);
    }

    /**
     * Records the namespaces of the document's imports and returns its system id: the given one or, if none is given,
     * the file the catalog names for its target namespace (else a name in the catalog's directory).
     */
    String readSchema(InputSource source, final String systemId) throws IOException {
      final String[] base = { systemId };
      try {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(source, new DefaultHandler() {
          @Override
          public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (!XML_SCHEMA_NS.equals(uri)) {
              return;
            }
            try {
              if ("schema".equals(localName) && base[0] == null) {
                String tns = atts.getValue("targetNamespace");
                base[0] = tns == null ? null : catalog.resolvePublic(tns, null);
                if (base[0] == null) {
                  base[0] = catalogFile.getAbsoluteFile().getParentFile().toURI() + "schema.xsd";
                }
              } else if ("import".equals(localName) && atts.getValue("namespace") != null
                  && atts.getValue("schemaLocation") != null) {
                String location = new URI(base[0]).resolve(new URI(atts.getValue("schemaLocation"))).toString();
                importedNamespaces.put(normalize(location), atts.getValue("namespace"));
              }
            } catch (Exception e) {
              throw new SAXException(e);
            }
          }
        });
      } catch (SAXException e) {
        throw new IOException("could not read the schema " + systemId, e);
      } catch (javax.xml.parsers.ParserConfigurationException e) {
        throw new IOException(e);
      }
      return base[0];
    }

    private static String normalize(String systemId) {
      try {
        return systemId == null ? null : new URI(systemId).normalize().toString();
      } catch (URISyntaxException e) {
        return systemId;
      }
    }
  }
}
