/*
 * Compiles XSD schemas, addressed by URL strings, into JAXB classes and uses them to build, save
 * and load message objects. getClasses fetches a schema, turns it into Java binding sources and
 * compiles them. It caches the class list per schema string until an "ablage-updated" event swaps
 * in an empty cache. createObjectFromSchema picks the root class and lets the property iterator
 * fill a new instance; saveObject marshals an object to a validated temporary XML file; the
 * loadObject overloads unmarshal from a zip, a string or a stream.
 */
package ch.admin.smclient.schema;

import ch.admin.smclient.schema.compiler.SchemaCompiler;
import ch.admin.smclient.schema.reflect.InstantiateStrategy;
import ch.admin.smclient.schema.reflect.PropertyIterator;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.util.ZipTool;

import com.sun.xml.bind.api.impl.NameConverter;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSSchemaSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.MarshalException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.util.ValidationEventCollector;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.xerces.util.XMLCatalogResolver;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * JAXB object factory for generating JAXB classes out of schema strings
 */
@Name("objectFactory")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class ObjectFactory {

    /**
     * Keyed by the exact schema string. getClassByName and getClass read whichever map is current.
     */
    private Map<String, List<Class<?>>> compiledClasses = new ConcurrentHashMap<String, List<Class<?>>>();

    private SchemaCompiler compiler = new SchemaCompiler();

    private JaxbBindingCompiler bindingCompiler = new JaxbBindingCompiler();

    private PropertyIterator propertyIterator = new PropertyIterator(new InstantiateStrategy());

    @In
    SchemaParser schemaParser;

    /**
     * Convert a {@code targetNamespace} and {@code name} into a fully
     * qualified classname.
     */
    public String toClassName(String targetNamespace, String name) {
        // Uses the JAXB standard namespace-to-package mapping; the element name is appended
        // unchanged, with no case conversion.
        String packageName = NameConverter.standard.toPackageName(targetNamespace);

        return packageName + "." + name;
    }

    /**
     * Create an object based on a xsd schema
     */
    public Object createObjectFromSchema(String sedexId, String schema, File catalog) throws Exception {

        XSSchemaSet xss = schemaParser.parseSchema(sedexId, schema);
        Iterator<XSElementDecl> decls = xss.iterateElementDecls();

        // Only the first global element declaration is used; if there is none, className stays
        // null.
        String className = null;
        if (decls.hasNext()) {
            XSElementDecl decl = decls.next();
            className = toClassName(decl.getTargetNamespace(), decl.getName());
        }

        // get previously compiled classes
        List<Class<?>> classes = getClasses(schema, catalog);

        // collect the nested classes of the compiled types
        List<Class<?>> innerClasses = new ArrayList<Class<?>>();
        Class<?> rootObject = null;
        for (Class<?> clazz : classes) {
            // Suffix match that ignores case, so the root class is found whatever package prefix
            // it got; if several classes match, the last one in the list wins.
            if (StringUtils.endsWithIgnoreCase(clazz.getName(), className)) {
                rootObject = clazz;
            }

            if (!clazz.isEnum()) {
                // add all declared classes
                for (Class<?> declaredClass : clazz.getDeclaredClasses()) {
                    if (classes.contains(declaredClass)) {
                        break;
                    }
                    innerClasses.add(declaredClass);
                }
            }
        }

        // The iterator is one instance shared by all calls, so its schema set is replaced before
        // each walk, and the walk then uses this call's schema.
        propertyIterator.setSchemaSet(xss);
        return propertyIterator.iterate(rootObject);
    }

    /**
     * Observer that removes all classes from cache when the repository is updated.
     */
    @Observer("ablage-updated")
    public synchronized void updateCache() {
        // Replaces the map instead of clearing it; the lock is shared with getClasses, so the swap
        // cannot land between a cache miss and its put.
        compiledClasses = new ConcurrentHashMap<String, List<Class<?>>>();
    }

    public File saveObject(String schema, Object object, File catalog, File catalogWithPublic) throws Exception {

        BufferedOutputStream bos = null;
        File tempFile = null;
        // Receives the validation events the marshaller reports, so a failed marshal can be
        // rethrown with their messages.
        ValidationEventCollector collector = new ValidationEventCollector();

        try {

            tempFile = File.createTempFile("new", ".xml");

            // Classes are looked up with catalogWithPublic, while the validation schema below
            // resolves its references through catalog.
            List<Class<?>> classes = getClasses(schema, catalogWithPublic);
            JAXBContext jc = JAXBContext.newInstance(classes.toArray(new Class<?>[classes.size()]));
            Marshaller m = jc.createMarshaller();

            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.setEventHandler(collector);

            SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

            XMLCatalogResolver resolver = new XMLCatalogResolver();
            resolver.setCatalogList(new String[] { catalog.toString() });
            // Public identifiers are tried before system identifiers when the catalog resolves
            // referenced schemas.
            resolver.setPreferPublic(true);
            sf.setResourceResolver(resolver);

            Schema schemaObject = sf.newSchema(new URL(schema));
            // With a schema set, the marshaller validates the object while writing; a violation
            // ends in a MarshalException.
            m.setSchema(schemaObject);

            bos = new BufferedOutputStream(new FileOutputStream(tempFile));
            m.marshal(object, bos);

        } catch (MarshalException e) {
            // Puts each collected event message on its own line, e.g. two violations give
            // "msgA\nmsgB\n", and keeps the original exception as the cause.
            StringBuilder errors = new StringBuilder();
            for (ValidationEvent event : collector.getEvents()) {
                errors.append(event.getMessage()).append("\n");
            }
            throw new MarshalException(errors.toString(), e);
        } finally {
            IOUtils.closeQuietly(bos);
        }
        return tempFile;
    }

    /**
     * Load the object from a delivery zip file
     */
    public Object loadObject(String schema, File zipFile, File catalog) throws Exception {

        Object result = null;
        BufferedInputStream bis = null;

        ZipFile zip = new ZipFile(zipFile);

        try {
            // The entry is found by the message XML's base file name; its stream is then opened
            // from this method's own ZipFile handle.
            ZipArchiveEntry entry = ZipTool.getZipEntry(zipFile, StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix());

            bis = new BufferedInputStream(zip.getInputStream(entry));

            result = loadObject(schema, bis, catalog);

        } finally {
            // Both the entry stream and the zip are closed even when unmarshalling throws.
            if (bis != null) {
                bis.close();
            }
            zip.close();
        }

        return result;
    }

    public Object loadObject(String schema, String xml, File catalog) throws Exception {
        // The string is turned into UTF-8 bytes before parsing.
        return loadObject(schema, IOUtils.toInputStream(xml, "UTF-8"), catalog);
    }

    public Object loadObject(String schema, InputStream inputstream, File catalog) throws Exception {

        Object result = null;
        try {

            // A new JAXBContext is built on every call from the cached classes.
            List<Class<?>> classes = getClasses(schema, catalog);

            JAXBContext jc = JAXBContext.newInstance(classes.toArray(new Class[classes.size()]));
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            // parse without DOCTYPE declarations to keep external entities out
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness lets JAXB match the document's qualified element names against
            // the bound classes.
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            result = unmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(inputstream)));
        } finally {
            // The stream passed in is closed here whether or not unmarshalling succeeded.
            IOUtils.closeQuietly(inputstream);
        }

        return result;
    }

    public Class<?> getClassByName(String schemaFileName, String name) {
        // Reads the cache without compiling, so getClasses must have run for this schema since the
        // last cache reset; names are compared ignoring case.
        for (Class<?> clazz : compiledClasses.get(schemaFileName)) {
            if (clazz.getName().equalsIgnoreCase(name)) {
                return clazz;
            }
        }
        return null;
    }

    public Class<?> getClass(String schemaFileName, Object type) {
        List<Class<?>> classes = compiledClasses.get(schemaFileName);
        for (Class clazz : classes) {
            // String.equals matches only when type is a String equal to the class name.
            if (clazz.getName().equals(type)) {
                return clazz;
            }
        }
        return null;
    }

    /**
     * Return cached {@link Class} objects, generate if necessary
     */
    private synchronized List<Class<?>> getClasses(String schema, File catalog) throws IOException, MalformedURLException {
        List<Class<?>> classes = compiledClasses.get(schema);

        // if no classes are yet compiled, compile and add to map
        if (classes == null) {
            // On a cache miss the schema is fetched from its URL, turned into binding sources with
            // the catalog passed to the binding compiler, and compiled. Because the method is
            // synchronized, concurrent first requests compile only once.
            URL schemaLocation = new URL(schema);
            InputStream reader = schemaLocation.openStream();
            MapVfsCodeWriter bindings = bindingCompiler.generateJavaBindingsFromXsd(new InputStreamReader(reader), catalog);
            classes = compiler.compile(bindings);

            compiledClasses.put(schema, classes);
        }

        return classes;
    }
}
