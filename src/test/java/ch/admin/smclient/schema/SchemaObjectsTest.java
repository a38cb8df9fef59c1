/*
 * Compiles small XML schemas to Java classes at run time and drives PropertyIterator over objects
 * of those classes with three strategies. compileSchema runs once: it writes a header schema, a
 * message schema importing it and a catalog into the temp folder, generates JAXB bindings through
 * the catalog, compiles them to classes, and parses the same schema with XSOM into schemaSet,
 * which PropertyIterator reads to tell required parts from optional ones. The tests share classes,
 * schemaSet and the catalog; the first one also marshals with schema validation and reads the XML
 * back, and the last compiles a separate schema with groups and a choice.
 */
package ch.admin.smclient.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.xerces.util.XMLCatalogResolver;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.parser.XSOMParser;
import com.sun.xml.xsom.visitor.XSVisitor;

import ch.admin.smclient.schema.compiler.SchemaCompiler;
import ch.admin.smclient.schema.reflect.ClearPropertiesStrategy;
import ch.admin.smclient.schema.reflect.InstantiateNullStrategy;
import ch.admin.smclient.schema.reflect.InstantiateStrategy;
import ch.admin.smclient.schema.reflect.PropertyIterator;
import ch.admin.smclient.web.XmlDateConverter;

/**
 * A message schema (importing its header schema through the XML catalog) compiled to classes at run time, and the
 * objects of those classes built, completed and cleared by PropertyIterator.
 */
class SchemaObjectsTest {

    /**
     * Left open so each schema appends its own namespace attributes and the closing bracket;
     * qualified form puts local elements in the target namespace, as in the "<birthDate>" asserted
     * below.
     */
    private static final String XS = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' elementFormDefault='qualified' ";

    /**
     * Static so that compileSchema and all tests use the same folder and files.
     */
    @TempDir
    static Path dir;

    static List<Class<?>> classes;
    static XSSchemaSet schemaSet;
    static File schema;
    static File catalog;

    @BeforeAll
    static void compileSchema() throws Exception {
        // headerType has two required elements, senderId and messageDate, both of which the first
        // test must fill before validation passes.
        File header = write("header.xsd", XS + "targetNamespace='urn:test:header'>"
                + "<xs:complexType name='headerType'><xs:sequence><xs:element name='senderId' type='xs:string'/>"
                + "<xs:element name='messageDate' type='xs:date'/></xs:sequence></xs:complexType></xs:schema>");
        // the header is imported from an address that only the catalog knows
        schema = write("message.xsd", XS + "xmlns:h='urn:test:header' xmlns='urn:test:message' targetNamespace='urn:test:message'>"
                + "<xs:import namespace='urn:test:header' schemaLocation='http://schemas.invalid/header.xsd'/>"
                + "<xs:element name='message'><xs:complexType><xs:sequence>"
                + "<xs:element name='header' type='h:headerType'/><xs:element name='content' type='contentType'/>"
                + "<xs:element name='remark' type='xs:string' minOccurs='0'/>"
                + "<xs:element name='extension' type='personType' minOccurs='0'/></xs:sequence></xs:complexType></xs:element>"
                + "<xs:complexType name='contentType'><xs:sequence>"
                + "<xs:element name='person' type='personType' maxOccurs='unbounded'/></xs:sequence></xs:complexType>"
                + "<xs:complexType name='personType'><xs:sequence><xs:element name='name' type='xs:string'/>"
                + "<xs:element name='birthDate' type='xs:date' minOccurs='0'/></xs:sequence></xs:complexType></xs:schema>");
        // the entries of FileRepository's catalog-public.xml (class generation) and catalog.xml (validation) in one
        catalog = write("catalog.xml", "<catalog xmlns='urn:oasis:names:tc:entity:xmlns:xml:catalog'>"
                + "<public publicId='urn:test:header' uri='" + header.toURI() + "'/>"
                + "<public publicId='urn:test:message' uri='" + schema.toURI() + "'/>"
                + "<uri name='urn:test:header' uri='" + header.toURI() + "'/></catalog>");

        // The bindings are handed straight to SchemaCompiler, which returns the loaded classes;
        // tests pick them by simple name, e.g. Message, HeaderType, PersonType.
        MapVfsCodeWriter bindings = new JaxbBindingCompiler().generateJavaBindingsFromXsd(
                Files.newBufferedReader(schema.toPath()), catalog);
        classes = new SchemaCompiler().compile(bindings);

        XSOMParser parser = new XSOMParser();
        // The second argument sets prefer-public, so an entry matched by public id is used even
        // when a system id such as the unreachable import address is given.
        parser.setEntityResolver(new XMLCatalogResolver(new String[] { catalog.getPath() }, true));
        parser.parse(schema);
        // schemaSet holds both namespaces, so PropertyIterator can see the header type's elements
        // as well.
        schemaSet = parser.getResult();
    }

    private static File write(String name, String content) throws Exception {
        return Files.write(dir.resolve(name), content.getBytes("UTF-8")).toFile();
    }

    /**
     * Fails with the list of generated classes, which shows at once how the binding named them.
     */
    private static Class<?> generated(String simpleName) {
        for (Class<?> clazz : classes) {
            if (clazz.getSimpleName().equals(simpleName)) {
                return clazz;
            }
        }
        throw new AssertionError(simpleName + " not generated: " + classes);
    }

    /**
     * PropertyUtils takes nested and indexed paths, e.g. "content.person" or
     * "content.person[0].birthDate".
     */
    private static Object get(Object bean, String property) throws Exception {
        return PropertyUtils.getProperty(bean, property);
    }

    @Test
    void newMessageIsFilledMarshalledValidatedAndReadBack() throws Exception {
        // Given a Class, iterate returns a new instance filled according to InstantiateStrategy.
        Object message = new PropertyIterator(schemaSet, new InstantiateStrategy()).iterate(generated("Message"));

        // required parts exist, optional ones do not; a required list has its first item
        assertNotNull(get(message, "header"));
        assertNull(get(message, "extension"));
        // person has maxOccurs unbounded and the default minOccurs of 1, so a required list with
        // one item is expected.
        List<?> persons = (List<?>) get(message, "content.person");
        assertEquals(1, persons.size());

        // Parsed through the application's own converter, so the read-back comparison below uses
        // the same Date.
        Date birthDate = XmlDateConverter.parseDate("1970-01-31");
        PropertyUtils.setProperty(message, "header.senderId", "T1-000001-1");
        // messageDate is required by headerType; left null, validation on marshal would fail.
        PropertyUtils.setProperty(message, "header.messageDate", new Date());
        PropertyUtils.setProperty(persons.get(0), "name", "Muster");
        PropertyUtils.setProperty(persons.get(0), "birthDate", birthDate);

        // as ObjectFactory.saveObject: a context of all generated classes, validated against the schema
        JAXBContext context = JAXBContext.newInstance(classes.toArray(new Class[classes.size()]));
        // The marshaller gets the schema below, so marshal throws if the object does not validate,
        // e.g. when a required element is null.
        Marshaller marshaller = context.createMarshaller();
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        XMLCatalogResolver resolver = new XMLCatalogResolver(new String[] { catalog.getPath() });
        // Set by setter here rather than the constructor; the schema factory resolves the header
        // import through the catalog.
        resolver.setPreferPublic(true);
        schemaFactory.setResourceResolver(resolver);
        marshaller.setSchema(schemaFactory.newSchema(schema.toURI().toURL()));
        StringWriter xml = new StringWriter();
        marshaller.marshal(message, xml);
        // Checks that the date is written as a plain date with no time part.
        assertTrue(xml.toString().contains("<birthDate>1970-01-31</birthDate>"), xml.toString());

        // The same context reads the XML back, so the round trip covers every generated class.
        Object read = context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        assertEquals(birthDate, get(read, "content.person[0].birthDate"));
        assertEquals("T1-000001-1", get(read, "header.senderId"));
    }

    @Test
    void loadedMessageGetsOnlyItsMissingRequiredParts() throws Exception {
        // An empty message with only a header set, as an object read from a file would be.
        Object message = generated("Message").newInstance();
        Object header = generated("HeaderType").newInstance();
        PropertyUtils.setProperty(message, "header", header);

        // Given an object rather than a Class, iterate completes it in place.
        new PropertyIterator(schemaSet, new InstantiateNullStrategy()).iterate(message);

        // assertSame: the existing header is kept, not replaced by a new one.
        assertSame(header, get(message, "header"));
        // The missing required content is created with its one person; the optional extension
        // stays null.
        assertEquals(1, ((List<?>) get(message, "content.person")).size());
        assertNull(get(message, "extension"));
    }

    @Test
    void clearingDropsEmptyOptionalPartsAndKeepsRequiredOnes() throws Exception {
        Object message = new PropertyIterator(schemaSet, new InstantiateStrategy()).iterate(generated("Message"));
        // A blank remark and an empty optional person are the parts clearing should drop.
        PropertyUtils.setProperty(message, "remark", " ");
        PropertyUtils.setProperty(message, "extension", generated("PersonType").newInstance());
        Object person = ((List<?>) get(message, "content.person")).get(0);
        // name is required, so clearing must keep it even though it is empty.
        PropertyUtils.setProperty(person, "name", "");

        // Run on a message built by InstantiateStrategy, so header and content are already
        // present.
        new PropertyIterator(schemaSet, new ClearPropertiesStrategy()).iterate(message);

        assertNull(get(message, "remark"));
        assertNull(get(message, "extension"));
        assertNotNull(get(message, "header"));
        assertEquals("", get(person, "name"));
    }

    @Test
    void partsInsideReferencedGroupsAreFound() throws Exception {
        // party comes in through a group reference, and the choice is between a group holding note
        // and a plain element code.
        File grouped = write("grouped.xsd", XS + "xmlns='urn:test:grouped' targetNamespace='urn:test:grouped'>"
                + "<xs:group name='partyGroup'><xs:sequence><xs:element name='party' type='partyType'/></xs:sequence></xs:group>"
                + "<xs:group name='noteGroup'><xs:sequence><xs:element name='note' type='xs:string'/></xs:sequence></xs:group>"
                + "<xs:complexType name='partyType'><xs:sequence><xs:element name='name' type='xs:string'/></xs:sequence></xs:complexType>"
                + "<xs:element name='order'><xs:complexType><xs:sequence><xs:group ref='partyGroup'/>"
                + "<xs:choice><xs:group ref='noteGroup'/><xs:element name='code' type='xs:string'/></xs:choice>"
                + "</xs:sequence></xs:complexType></xs:element></xs:schema>");
        // Reuses the catalog although this schema imports nothing.
        List<Class<?>> orderClasses = new SchemaCompiler().compile(new JaxbBindingCompiler().generateJavaBindingsFromXsd(
                Files.newBufferedReader(grouped.toPath()), catalog));
        // No resolver is set, since the grouped schema has no imports.
        XSOMParser parser = new XSOMParser();
        parser.parse(grouped);
        XSSchemaSet groupedSet = parser.getResult();
        // Optional.get throws if no class named Order was generated.
        Class<?> order = orderClasses.stream().filter(c -> c.getSimpleName().equals("Order")).findFirst().get();

        // as ObjectFactory.createObjectFromSchema: the required part inside the group is created
        Object created = new PropertyIterator(groupedSet, new InstantiateStrategy()).iterate(order);
        // party is required inside its group, so it must be created even though the element is not
        // declared directly on order.
        assertNotNull(get(created, "party"));

        // as SchemaInspector: the form's fields include the groups' elements, the choice's alternatives are known
        SchemaVisitor fields = new SchemaVisitor();
        // The cast selects the visit overload that takes an XSVisitor.
        groupedSet.getElementDecl("urn:test:grouped", "order").getType().asComplexType().getContentType()
                .visit((XSVisitor) fields);
        // Field names are keys, so groups are flattened into one set; Set equality ignores order.
        assertEquals(Set.of("party", "note", "code"), fields.getFields().keySet());
        // The choice's alternatives come as a list in schema order: note, then code.
        assertEquals(List.of("note", "code"), fields.getChoiceFields());
    }
}
