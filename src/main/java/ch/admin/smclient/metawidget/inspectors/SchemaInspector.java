/*
 * Describes each property of an XmlType-annotated object with facts from the parsed XML schema:
 * restriction facets, date patterns, script annotations, requiredness and a bundle label. inspect
 * walks the properties and writes one property element for each. It then uses a MinOccursVisitor
 * on the class's complex type to add a toggle element for optional properties that are neither JDK
 * nor enum types. The private inspect overload builds the per-property attributes and also serves
 * inspectProperty for field properties of XmlType classes.
 */
package ch.admin.smclient.metawidget.inspectors;

import ch.admin.smclient.metawidget.FieldPropertyStyle;
import ch.admin.smclient.schema.MinOccursVisitor;
import ch.admin.smclient.schema.SchemaVisitor;

import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSFacet;
import com.sun.xml.xsom.XSRestrictionSimpleType;
import com.sun.xml.xsom.XSSchema;
import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.XSType;
import com.sun.xml.xsom.visitor.XSVisitor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;
import org.metawidget.inspector.impl.BaseObjectInspectorConfig;
import org.metawidget.inspector.impl.propertystyle.Property;
import org.metawidget.util.CollectionUtils;
import org.metawidget.util.XmlUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SchemaInspector
    extends AbstractTypeInspector {

    /**
     * ENUMERATION to PATTERN are XSD facet names compared with XSFacet.getName. SCRIPT and
     * TOGGLE_BUTTONS are the attribute and element names written into the inspection result.
     */
    public static final String ENUMERATION = "enumeration";
    public static final String MAX_LENGTH = "maxLength";
    public static final String MAX_INCLUSIVE = "maxInclusive";
    public static final String MIN_LENGTH = "minLength";
    public static final String MIN_INCLUSIVE = "minInclusive";
    public static final String PATTERN = "pattern";
    public static final String SCRIPT = "script";
    public static final String TOGGLE_BUTTONS = "toggle";
    public static final String TOGGLE_BUTTON_ADD = "add-toggle";
    public static final String TOGGLE_BUTTON_REMOVE = "remove-toggle";
    public static final String TOGGLE_BUTTON_LIST = "list-toggle";

    public SchemaInspector(BaseObjectInspectorConfig config) {
        super(config);
    }

    /**
     * Adds schema restrictions of each property and toggle buttons for optional complex elements.
     */
    // metawidget 1.x is served built for Java 1.4, so its signatures are raw (no generics)
    @Override
    protected void inspect(Object toInspect, Class classToInspect, Element toAddTo) throws Exception {
        if (toInspect == null) {
            return;
        }
        Document document = toAddTo.getOwnerDocument();
        Class<?> clazz = toInspect.getClass();

        // Classes without XmlType add nothing to the result.
        if (!clazz.isAnnotationPresent(XmlType.class)) {
            return;
        }

        for (Property property : ((Map<String, Property>) getProperties(clazz)).values()) {

            // The schema set is fetched from schemaParser on each iteration, and again inside the
            // inspect overload.
            XSSchemaSet xss = parseSchema();
            XmlType xmlType = clazz.getAnnotation(XmlType.class);
            XSComplexType type = xss.getComplexType(xmlType.namespace(), xmlType.name());

            Map<String, String> attributes = inspect(property, xmlType, clazz);
            Element element = document.createElementNS("http://metawidget.org/inspection-result", "property");

            element.setAttribute("name", property.getName());

            XmlUtils.setMapAsAttributes(element, attributes);

            toAddTo.appendChild(element);

            MinOccursVisitor minOccursVisitor = new MinOccursVisitor(property.getName());

            if (type != null) {
                type.getContentType().visit(minOccursVisitor);

                // A toggle is added only for an element with minOccurs 0, and only when the
                // complex type was found. The toggle is named after the property plus AddButton.
                if (minOccursVisitor.getMinOccurs().intValue() == 0 && !isKnownType(property.getType())) {
                    element = document.createElementNS("http://metawidget.org/inspection-result", SchemaInspector.TOGGLE_BUTTONS);
                    element.setAttribute("type", property.getType().getName());
                    element.setAttribute("name", property.getName() + "AddButton");
                    element.setAttribute("label", property.getName() + "element");
                    element.setAttribute("propertyName", property.getName());
                    toAddTo.appendChild(element);
                }
            }
        }
    }

    /**
     * Finds the schema component holding the property in three steps. First it tries the complex
     * type named by XmlType. Next it tries a global element named after the class's simple name
     * with the first letter lowered, whose type is visited. Last it tries a global element named
     * after the property itself. The visitor gathers element declarations and simple restrictions
     * keyed by name, and the attributes are read from these.
     */
    private Map<String, String> inspect(Property property, XmlType xmlType, Class<?> clazz) throws SecurityException {
        Map<String, String> attributes = new HashMap<String, String>();
        String annotaion;
        SchemaVisitor visitor = new SchemaVisitor();

        XSSchemaSet xss = parseSchema();
        XSComplexType complexType = xss.getComplexType(xmlType.namespace(), xmlType.name());

        if (complexType == null) {
        	
            String name = StringUtils.uncapitalize(clazz.getSimpleName());
            XSElementDecl elementDecl = findElement(xss, name);

            if (elementDecl == null) {
                elementDecl = findElement(xss, property.getName());
                if (elementDecl != null) {
                    elementDecl.visit(visitor);
                }
            } else {
                elementDecl.getType().visit(visitor);
            }
        } else {
            complexType.getContentType().visit((XSVisitor) visitor);
        }

        Map<String, XSElementDecl> decls = visitor.getFields();

        XSElementDecl decl = decls.get(property.getName());
        if (decl != null) {

            if (decl.getAnnotation() != null) {
                StringBuilder annotationBuilder = new StringBuilder();
                createAnnotation((Node) decl.getAnnotation().getAnnotation(), annotationBuilder);
                annotaion = annotationBuilder.toString().trim();
                // Text from all appinfo nodes is joined and kept as the script attribute only if
                // it contains groovy.
                if (annotaion.indexOf("groovy") != -1) {
                    attributes.put(SCRIPT, annotaion);
                }
            }

            String typeName = findTypeName(decl.getType());

            // Type names are matched case-sensitively: gYear gives yyyy and gYearMonth gives
            // MM.yyyy. date gives dd.MM.yyyy, and dateTime gives dd.MM.yyyy HH:mm:ss with time
            // zone CET. A name holding both Year and date ends with the pattern from the second
            // branch.
            if (StringUtils.contains(typeName, "Year")) {
                StringBuilder pattern = new StringBuilder("yyyy");
                if (StringUtils.contains(typeName, "Month")) {
                    pattern.insert(0, "MM.");
                }
                attributes.put("datetime-pattern", pattern.toString());
            }

            if (StringUtils.contains(typeName, "date")) {

                String pattern = "dd.MM.yyyy";
                if (StringUtils.contains(typeName, "Time")) {
                    pattern += " HH:mm:ss";
                    attributes.put("time-zone", "CET");
                }
                attributes.put("datetime-pattern", pattern);
            }
        }

        Map<String, XSRestrictionSimpleType> restrictions = visitor.getRestrictions();
        XSRestrictionSimpleType restrictionType = restrictions.get(property.getName());
        fillAttributeMap(attributes, restrictionType, getKey(xmlType, property));

        // The XmlElement required flag is put after the facets, so it overrides a required value
        // derived from minLength or maxLength.
        Field field = InspectorUtil.getDeclaredField(clazz, property.getName());

        if (field != null) {
            XmlElement element = field.getAnnotation(XmlElement.class);
            if (element != null) {
                attributes.put("required", String.valueOf(element.required()));
            }
        }
        attributes.put("label", getLabel(xmlType, property));
        return attributes;
    }

    /**
     * Returns the first global element with that name, in the order the schema set lists its
     * schemas.
     */
    private XSElementDecl findElement(XSSchemaSet xss, String name) {
        for (XSSchema schema : xss.getSchemas()) {
            XSElementDecl elementDecl = schema.getElementDecl(name);
            if (elementDecl != null) {
                return elementDecl;
            }
        }
        return null;
    }

    @Override
    protected Map<String, String> inspectProperty(Property property) throws Exception {
        if (property instanceof FieldPropertyStyle.FieldProperty) {
            FieldPropertyStyle.FieldProperty fieldProperty = (FieldPropertyStyle.FieldProperty) property;
            XmlType xmlType = fieldProperty.getParent().getAnnotation(XmlType.class);
            if (xmlType != null) {
                return inspect(property, xmlType, fieldProperty.getParent());
            }
        }
        return super.inspectProperty(property);
    }

    /**
     * Names starting with java cover both java.* and javax.* classes.
     */
    private boolean isKnownType(Class<?> type) {
        return type.getName().startsWith("java") || type.isEnum();
    }

    /**
     * Only declared facets are read. A minLength other than 0, or a maxLength of unbounded, sets
     * required to true. Enumeration values are collected in order; with two or more a blank entry
     * goes first, so values A and B give blank, A, B, with labels read from bundle keys such as
     * foo-5|prop.A.
     */
    private void fillAttributeMap(Map<String, String> attributes, XSRestrictionSimpleType restrictionType, String key) {
        if (restrictionType != null) {

            Iterator<XSFacet> itr = restrictionType.iterateDeclaredFacets();
            List<String> keysAsList = null;
            while (itr.hasNext()) {
                XSFacet facet = itr.next();
                String value = facet.getValue().toString();
                if (MAX_LENGTH.equals(facet.getName())) {
                    if ("unbounded".equals(value)) {
                        attributes.put("required", Boolean.TRUE.toString());
                    } else {
                        attributes.put("maximum-length", value);
                    }
                }

                if (MAX_INCLUSIVE.equals(facet.getName())) {
                    attributes.put("maximum-value", value);
                }

                if (MIN_LENGTH.equals(facet.getName())) {
                    if (!"0".equals(value)) {
                        attributes.put("required", Boolean.TRUE.toString());
                    }
                    attributes.put("minimum-length", value);
                }

                if (MIN_INCLUSIVE.equals(facet.getName())) {
                    attributes.put("minimum-value", value);
                }

                if (PATTERN.equals(facet.getName())) {
                    attributes.put(PATTERN, value);
                }

                if (ENUMERATION.equals(facet.getName())) {
                    if (keysAsList == null) {
                        keysAsList = new ArrayList<String>();
                    }
                    keysAsList.add(value);
                }
            }

            if (keysAsList != null) {
            	
                if (keysAsList.size() > 1) {
                    keysAsList.add(0, " ");
                }
                
                attributes.put("lookup", CollectionUtils.toString(keysAsList));
                attributes.put("lookup-labels", convertKeysToLabels(keysAsList, key));
            }
        }
    }

    /**
     * Walks the DOM subtree depth first and appends the data of each text node whose parent is an
     * appinfo element, so documentation text is left out.
     */
    private static void createAnnotation(Node element, StringBuilder strBuffer) {
        if (element instanceof Text && "appinfo".equals(element.getParentNode().getLocalName())) {
            Text text = (Text) element;
            strBuffer.append(text.getData());
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            createAnnotation(child, strBuffer);
        }
    }

    /**
     * A built-in type derived directly from anySimpleType, such as date, gives its own name. Any
     * other type gives its direct base type's name, so a restriction of date also yields date.
     * Only one level of derivation is looked at.
     */
    private String findTypeName(XSType type) {
        if (type.getBaseType().getName().equals("anySimpleType")) {
            return type.asSimpleType().getName();
        }
        return type.getBaseType().getName();
    }
}
