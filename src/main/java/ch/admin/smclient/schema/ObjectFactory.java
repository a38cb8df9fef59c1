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
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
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
 * Utilities for building a JAXB binding from a XML Schema and to load and marshall XML files into the objects of that
 * schema.
 */

@Name("objectFactory")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class ObjectFactory {

  /**
   * Compiled classes keyed by schema URL string, filled lazily by getClasses and emptied only by
   * updateCache.
   */
  private Map<String, List<Class<?>>> compiledClasses = new ConcurrentHashMap<String, List<Class<?>>>();

  private SchemaCompiler compiler = new SchemaCompiler();

  private JaxbBindingCompiler bindingCompiler = new JaxbBindingCompiler();

  private PropertyIterator propertyIterator = new PropertyIterator(new InstantiateStrategy());

  /**
   * Element names accepted as the message root; the first declaration matching either one is used.
   */
  private static final String[] ROOT_ELEMENT_FORMSERVICE = {
      StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix(), "eventReport" };

  @In
  SchemaParser schemaParser;

  /**
   * Find the class binding of an element identified by the targetNamespace and its name.
   * 
   * @param targetNamespace
   *          the target namespace of the element.
   * @param name
   *          the name of the element.
   * @return the full class name of the java bound element.
   */
  public String toClassName(String targetNamespace, String name) {
    // The JAXB standard name converter gives the same package the generated classes use; the
    // element name is appended unchanged.
    String packageName = NameConverter.standard.toPackageName(targetNamespace);
    return packageName + "." + name;

  }

  /**
   * Creates an instance of the root element from the schema set.
   * 
   * @param schema
   *          the schema to load
   */
  public Object createObjectFromSchema(String sedexId, String schema, File catalog) throws Exception {

    XSSchemaSet xss = schemaParser.parseSchema(sedexId, schema);

    Iterator<XSElementDecl> decls = xss.iterateElementDecls();

    String name = null;
    String declName;

    while (decls.hasNext()) {
      XSElementDecl decl = decls.next();

      declName = decl.getName();

      // Check if the name is the name of the root element
      // identified by the elements of the array
      // ROOT_ELEMENT_FORMSERVICE
      if (ArrayUtils.contains(ROOT_ELEMENT_FORMSERVICE, declName)) {
        // Stays null when no declaration matches, and then no class is chosen as root.
        name = toClassName(decl.getTargetNamespace(), declName);
        break;
      }
    }

    // Retrieve the compiled list of java classes from the schema
    List<Class<?>> classes = getClasses(schema, catalog);

    List<Class<?>> innerClasses = new ArrayList<Class<?>>();

    // Get the root object that will contain the tree of objects
    Class<?> rootObject = null;
    // The root class is matched by name suffix ignoring case; if several classes match, the last
    // one wins.
    for (Class<?> clazz : classes) {
      if (StringUtils.endsWithIgnoreCase(clazz.getName(), name)) {
        rootObject = clazz;
      }

      if (!clazz.isEnum()) {

        Class<?>[] declaredClasses = clazz.getDeclaredClasses();
        for (Class<?> declaredClass : declaredClasses) {
          if (classes.contains(declaredClass)) {
            break;
          } else {
            innerClasses.add(declaredClass);
          }
        }

      }

    }

    // The schema set must be given before iterate, which builds the object tree from the root
    // class.
    propertyIterator.setSchemaSet(xss);

    return propertyIterator.iterate(rootObject);

  }

  /**
   * Replacing the map makes every schema compile again on its next use.
   */
  @Observer("ablage-updated")
  public synchronized void updateCache() {
    compiledClasses = new ConcurrentHashMap<String, List<Class<?>>>();
  }

  /**
   * Marshals the given instance of a java binding into an XML file and returns it.
   * 
   * @param object
   * @param schema
   * @return A temporary XML file into which the java binding was written.
   * @throws Exception
   */
  public File saveObject(String schema, Object object, File catalog, File catalogWithPublic) throws Exception {

    BufferedOutputStream bos = null;
    File message = null;
    ValidationEventCollector collector = new ValidationEventCollector();

    // On success the caller owns the temporary file; on any failure it is deleted and the
    // exception is thrown again.
    try {
      message = File.createTempFile("new", ".xml");

      List<Class<?>> classes = getClasses(schema, catalogWithPublic);

      // The context covers every class generated for the schema, not just the class of the object.
      JAXBContext jc = JAXBContext.newInstance(classes.toArray(new Class[classes.size()]));
      Marshaller m = jc.createMarshaller();
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      m.setEventHandler(collector);

      SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
      // Schema imports resolve through the given catalog, preferring public identifiers. Class
      // generation uses catalogWithPublic instead.
      XMLCatalogResolver resolver = new XMLCatalogResolver();
      resolver.setCatalogList(new String[] { catalog.toString() });
      resolver.setPreferPublic(true);
      sf.setResourceResolver(resolver);

      // With a schema set, marshal validates. Violations are collected and rethrown as a
      // MarshalException listing one message per line.
      Schema schemaObject = sf.newSchema(new URL(schema));
      m.setSchema(schemaObject);

      bos = new BufferedOutputStream(new FileOutputStream(message));
      m.marshal(object, bos);

    } catch (MarshalException e) {
      StringBuilder errors = new StringBuilder();
      for (ValidationEvent event : collector.getEvents()) {
        errors.append(event.getMessage()).append("\n");
      }

      closeStreamAndRemoveFile(bos, message);
      throw new MarshalException(errors.toString(), e);
    } catch (Exception e) {
      closeStreamAndRemoveFile(bos, message);
      throw e;
    } finally {
      IOUtils.closeQuietly(bos);
    }

    return message;
  }

  private void closeStreamAndRemoveFile(BufferedOutputStream bos, File message) {
    IOUtils.closeQuietly(bos);
    FileUtils.deleteQuietly(message);
  }

  public Object loadObject(String schema, File zipFile, File catalog) throws Exception {

    Object result = null;

    BufferedInputStream bis = null;
    ZipFile zip = new ZipFile(zipFile);

    try {
      ZipArchiveEntry entry = ZipTool.getZipEntry(zipFile,
          StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix());
      bis = new BufferedInputStream(zip.getInputStream(entry));
      // The stream overload closes bis itself; closing it again in the finally block has no
      // further effect.
      result = loadObject(schema, bis, catalog);

    } finally {
      IOUtils.closeQuietly(bis);
      IOUtils.closeQuietly(zip);
    }

    return result;

  }

  public Object loadObject(String schema, String xml, File catalog) throws Exception {

    // The text is encoded as UTF-8 before parsing.
    return loadObject(schema, IOUtils.toInputStream(xml, "UTF-8"), catalog);

  }

  public Object loadObject(String schema, InputStream inputstream, File catalog) throws Exception {
    Object result = null;
    try {

      List<Class<?>> classes = getClasses(schema, catalog);

      JAXBContext jc = JAXBContext.newInstance(classes.toArray(new Class[classes.size()]));
      Unmarshaller unmarshaller = jc.createUnmarshaller();

      // parse without resolving external entities
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // Namespace awareness is needed for JAXB to bind elements of the schema's target namespace.
      spf.setNamespaceAware(true);
      // The message thus cannot make the parser read files or URLs named in entity declarations.
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      XMLReader xmlReader = spf.newSAXParser().getXMLReader();
      result = unmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(inputstream)));

    } finally {
      // The caller's stream is always closed, even when unmarshalling fails.
      IOUtils.closeQuietly(inputstream);
    }
    return result;
  }

  /**
   * Return the class generated with the given name.
   * 
   * @param schemaFileName
   *          the name of the schema
   * @param name
   *          the fqdn name of the class
   * @return the class
   */
  public Class<?> getClassByName(String schemaFileName, String name) {

    // Requires getClasses to have run for this schema since the last cache reset; otherwise get
    // returns null and the loop throws NullPointerException.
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
      // Case-sensitive, unlike getClassByName; a type that is not a String never matches.
      if (clazz.getName().equals(type)) {
        return clazz;
      }
    }
    return null;
  }

  /**
   * Compiles once per schema URL. The catalog only matters on that first compile; later calls get
   * the cached classes whatever catalog they pass.
   */
  private synchronized List<Class<?>> getClasses(String schema, File catalog) throws IOException, MalformedURLException {
    List<Class<?>> classes = compiledClasses.get(schema);
    if (classes == null) {

      URL schemaLocation = new URL(schema);
      InputStream schemaStream = schemaLocation.openStream();
      MapVfsCodeWriter bindings = bindingCompiler.generateJavaBindingsFromXsd(new InputStreamReader(schemaStream),
          catalog);
      classes = compiler.compile(bindings);

      compiledClasses.put(schema, classes);
    }

    return classes;
  }
}
