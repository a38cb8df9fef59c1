/*
 * Builds metawidget inspection XML for an object, expanding each List property into one property
 * element per item, plus an add and a remove button element. For a list, the current value is
 * read, the element type comes from the field's generic declaration and requiredness from its
 * XmlElement. Other properties merge the base type attributes with entity attributes of their
 * runtime value. Choice lists come from the Seam listItemUtil component, queried with the
 * namespace-based key from AbstractTypeInspector; when that component can't be obtained, no lookup
 * is added.
 */
package ch.admin.smclient.metawidget.inspectors;

import ch.admin.smclient.metawidget.FieldPropertyStyle;
import ch.admin.smclient.web.util.ListItemUtil;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.faces.model.SelectItem;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.Component;
import org.metawidget.inspector.impl.propertystyle.Property;
import org.metawidget.util.CollectionUtils;
import org.metawidget.util.XmlUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Inspects {@code java.util.List}s.
 * <p>
 * Add and remove buttons for list items are added into the UI.
 */
public class CollectionInspector
    extends AbstractTypeInspector {

    /**
     * Element name of the add and remove button elements written by createElement.
     */
    public static final String BUTTONS = "buttons";

    private String addAction;

    private String removeAction;

    private ListItemUtil listItemUtil;

    /**
     * Creates a new <code>CollectionInspector</code> using the given config.
     * 
     * @param config
     *            config to use. Must not be null.
     */
    public CollectionInspector(CollectionInspectorConfig config) {
        super(config);
        // These action strings become the value attribute of the add and remove button elements.
        addAction = config.getAddAction();
        removeAction = config.getRemoveAction();
    }

    // metawidget 1.x is served built for Java 1.4, so its signatures are raw (no generics)
    @Override
    protected void inspect(Object toInspect, Class classToInspect,
            Element toAddTo) throws Exception {

        if (toInspect == null) {
            return;
        }
        Document document = toAddTo.getOwnerDocument();
        Class<?> clazz = toInspect.getClass();

        for (Property property : ((Map<String, Property>) getProperties(clazz)).values()) {

            Class<?> type = property.getType();

            if (type != null && List.class.isAssignableFrom(type)) {

                // A null list counts as empty; the field must be declared as a parameterized
                // List, or the cast fails.
                List list = (List) property.read(toInspect);
                // The field is searched up through the superclass chain as well, so inherited list
                // fields are found.
                Field fieldFromMainClass = InspectorUtil.getDeclaredField(toInspect.getClass(), property.getName());
                ParameterizedType stringListType = (ParameterizedType) fieldFromMainClass.getGenericType();
                // The first type argument, such as String for List<String>, becomes the type
                // attribute of both button elements.
                Type parameterizedType = stringListType.getActualTypeArguments()[0];

                boolean isRequired = isRequired(fieldFromMainClass);
                @SuppressWarnings("unchecked")
                XmlType xmlType = clazz.getAnnotation(XmlType.class);
                // Items are named name[0], name[1] and so on, so a two-element list called items
                // gives items[0] and items[1]. A null or empty list adds no item elements, but the
                // buttons below are still added.
                for (int i = 0; list != null && i < list.size(); i++) {
                    Element element = document.createElementNS("http://metawidget.org/inspection-result", "property");

                    Map<String, String> attributes = inspectCollection(property, i, type, xmlType, isRequired);
                    XmlUtils.setMapAsAttributes(element, attributes);

                    toAddTo.appendChild(element);

                }

                /*
                 * randomId is needed to bind the label of button with the suffix of the
                 * button
                 */
                String randomId = UUID.randomUUID().toString();

                // The add button is appended first, then the remove button, and both carry the
                // same id attribute.
                toAddTo.appendChild(createElement(document, property, parameterizedType, xmlType, addAction, "+", randomId));

                toAddTo.appendChild(createElement(document, property, parameterizedType, xmlType, removeAction, "-", randomId));
            } else {
                Map<String, String> attributes = inspectProperty(property);

                Map<String, String> otherAttributes = inspectPropertyAsEntity(property, toInspect);

                // An element is written only when one of the two maps has content. otherAttributes
                // is null when the property is not inspected as an entity.
                if ((attributes != null && !attributes.isEmpty())
                        || (otherAttributes != null && !otherAttributes.isEmpty())) {

                    Element element = document.createElementNS("http://metawidget.org/inspection-result", "property");
                    element.setAttribute("name", property.getName());

                    XmlUtils.setMapAsAttributes(element, attributes);
                    XmlUtils.setMapAsAttributes(element, otherAttributes);

                    toAddTo.appendChild(element);
                }
            }
        }
    }

    /**
     * The label gets the one-based position, so index 0 of a property labelled Phone becomes Phone
     * 1. Type and actual-class both hold the given class name. Lookup values and their bundle
     * labels are added only when listItemUtil has items for the property key.
     */
    private Map<String, String> inspectCollection(Property property, int i, Class<?> type, XmlType xmlType,
            boolean isRequired) throws DOMException {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("name", property.getName() + "[" + i + "]");
        attributes.put("type", type.getName());
        attributes.put("label", getLabel(xmlType, property) + " " + (i + 1));
        attributes.put("actual-class", type.getName());
        attributes.put("required", String.valueOf(isRequired));
        String propertyKey = getKey(xmlType, property);
        if (isEnum(propertyKey)) {
            List<String> keysAsList = getEnums(propertyKey);
            attributes.put("lookup", CollectionUtils.toString(keysAsList));
            attributes.put("lookup-labels", convertKeysToLabels(keysAsList, propertyKey));
        }
        return attributes;
    }

    private boolean isEnum(String propertyKey) {

        // The component lookup fails with IllegalStateException outside an active Seam context,
        // which getListItemUtil turns into null; the property then counts as having no lookup.
        ListItemUtil listItemUtil = getListItemUtil();

        if (listItemUtil == null) {
            System.out.println("ok in test");
            return false;
        }
        List<SelectItem> listItems = getListItems(propertyKey);

        return !listItems.isEmpty();
    }

    private List<SelectItem> getListItems(String propertyKey) {
        ListItemUtil listItemUtil = getListItemUtil();

        // A key from getKey looks like foo-5|sex: the part before the last dash plus a dot gives
        // foo.sex, which is tried first, then foo.Sex. Without a dash the bare name is tried, then
        // its capitalized form. A key without a bar is looked up unchanged.
        int index = propertyKey.indexOf("|");
        if (index != -1) {
            int index2 = propertyKey.lastIndexOf('-');

            String complexKey = null;
            String nameSpacePrefix = "";
            String propertyName = propertyKey.substring(index + 1);
            if (index2 != -1) {

                nameSpacePrefix = propertyKey.substring(0, index2) + ".";
                complexKey = nameSpacePrefix + propertyName;

            } else {
                complexKey = propertyName;
            }

            List<SelectItem> listItemsWithComplexKey = listItemUtil.getListItems(complexKey);
            // ListItemUtil answers an empty list, never null, for a key without items; the
            // capitalized name is then tried.
            if (listItemsWithComplexKey.isEmpty()) {
                listItemsWithComplexKey = listItemUtil.getListItems(nameSpacePrefix + StringUtils.capitalize(propertyName));
            }
            return listItemsWithComplexKey;
        } else {

            return listItemUtil.getListItems(propertyKey);
        }

    }

    private ListItemUtil getListItemUtil() {
        ListItemUtil listItemUtil = null;
        try {
            listItemUtil = (ListItemUtil) Component.getInstance("listItemUtil", true);
        } catch (IllegalStateException e) {
            return null;
        }
        return listItemUtil;
    }

    /**
     * Item values are turned into strings. With more than one value a blank " " entry is put
     * first, giving an empty option; a single value gets none.
     */
    private List<String> getEnums(String propertyKey) {
        List<SelectItem> listItems = getListItems(propertyKey);
        List<String> keysAsList = new ArrayList<String>(listItems.size());
        for (Iterator iterator = listItems.iterator(); iterator.hasNext();) {
            SelectItem selectItem = (SelectItem) iterator.next();
            keysAsList.add(selectItem.getValue().toString());
        }

        if (keysAsList.size() > 1) {
            keysAsList.add(0, " ");
        }
        return keysAsList;
    }

    /**
     * Defaults to false when the field carries no XmlElement annotation.
     */
    private boolean isRequired(Field fieldFromMainClass) throws Exception {
        boolean isRequired = false;

        if (fieldFromMainClass.isAnnotationPresent(XmlElement.class)) {
            XmlElement annotation = fieldFromMainClass.getAnnotation(XmlElement.class);
            isRequired = annotation.required();
        }
        return isRequired;
    }

    /**
     * Field properties whose matching getter on the declaring class returns a parameterized type
     * are described like list item 0, with the declaring class as type and required set to true.
     * All other properties fall through to PropertyTypeInspector.
     */
    @Override
    protected Map<String, String> inspectProperty(Property property) throws Exception {
        if (property instanceof FieldPropertyStyle.FieldProperty) {

            FieldPropertyStyle.FieldProperty fieldProperty = (FieldPropertyStyle.FieldProperty) property;
            @SuppressWarnings("unchecked")
            XmlType xmlType = fieldProperty.getParent().getAnnotation(XmlType.class);
            String methodName = StringUtils.capitalize(property.getName());
            java.lang.reflect.Type fieldType = getFieldType(fieldProperty.getParent(), methodName);
            if (fieldType instanceof ParameterizedType) {
                return inspectCollection(property, 0, fieldProperty.getParent(), xmlType, true);
            }
        }
        return super.inspectProperty(property);

    }

    /**
     * Finds the bean property whose descriptor name equals methodName exactly and returns the
     * generic return type of its read method. Returns null when no descriptor matches or
     * introspection fails.
     */
    @SuppressWarnings("unchecked")
    private java.lang.reflect.Type getFieldType(Class parent, String methodName) {
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(parent);
            PropertyDescriptor[] beanMethods = beanInfo.getPropertyDescriptors();
            if (beanMethods != null) {
                for (int i = 0; i < beanMethods.length; i++) {
                    String name = beanMethods[i].getName();
                    if (methodName.equals(name)) {
                        return beanMethods[i].getReadMethod().getGenericReturnType();
                    }
                }
            } else {
                return null;
            }
        } catch (IntrospectionException e) {
            return null;
        }
        return null;
    }

    /**
     * Returns null when the base class decides the property is not an entity. For a readable
     * property of a non-final declared type, the current value's runtime class is passed on as the
     * actual type, so a subclass instance is inspected as that subclass; a final type cannot have
     * a subclass, so no read is done.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> inspectPropertyAsEntity(Property property, Object toInspect) throws Exception {
        if (!shouldInspectPropertyAsEntity(property)) {
            return null;
        }

        Class<?> entityClass = property.getType();
        if (property.isReadable()) {
            if (!Modifier.isFinal(entityClass.getModifiers())) {
                Object propertyValue = null;
                try {
                    propertyValue = property.read(toInspect);
                } catch (Exception e) {
                    // an unreadable value leaves the declared type in place
                }
                if (propertyValue != null) {
                    entityClass = propertyValue.getClass();
                }
            }
        }

        return inspectEntity(property.getType(), entityClass);
    }

    /**
     * Creates a button element for adding or removing list items.
     * 
     * @param type
     *            element type of the list, written as the type attribute
     * @param xmlType
     *            needed to get the label
     * @param action
     *            add or remove
     * @param labelButton
     *            becomes the label of the button
     * @param id
     *            is a random string to bind the label and the buttonvalue
     */
    private Element createElement(Document document, Property property, java.lang.reflect.Type type, XmlType xmlType, String action,
            String labelButton, String id) throws DOMException {
        Element element = document.createElementNS("http://metawidget.org/inspection-result", BUTTONS);
        // The sign makes the names differ, so a property items gives items+Action and
        // items-Action.
        element.setAttribute("name", property.getName() + labelButton + "Action");
        element.setAttribute("labelButton", labelButton);
        element.setAttribute("propertyName", property.getName());
        element.setAttribute("id", "id" + id);
        // The element type must be a plain Class, not a wildcard or nested generic type, for this
        // cast.
        element.setAttribute("type", ((Class) type).getName());
        element.setAttribute("value", action);
        element.setAttribute("label", getLabel(xmlType, property));
        return element;
    }

}
