package ch.admin.smclient.metawidget;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.metawidget.inspector.iface.InspectorException;
import org.metawidget.inspector.impl.propertystyle.BaseProperty;
import org.metawidget.inspector.impl.propertystyle.BasePropertyStyle;
import org.metawidget.inspector.impl.propertystyle.BasePropertyStyleConfig;
import org.metawidget.inspector.impl.propertystyle.Property;

/**
 * Property style that takes a class's properties from its fields, as the JAXB schema classes declare them: in schema
 * order, the fields of a base type first. List properties, which have no setter, are found too.
 */
public class FieldPropertyStyle
    extends BasePropertyStyle {

    public FieldPropertyStyle() {
        super(new BasePropertyStyleConfig());
    }

    // metawidget 1.x is served built for Java 1.4, so the methods overridden here have raw signatures
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected Map inspectProperties(Class clazz) {
        Map<String, Property> properties = new LinkedHashMap<String, Property>();
        if (clazz.getSuperclass() != null && !Object.class.equals(clazz.getSuperclass())) {
            properties.putAll(inspectProperties(clazz.getSuperclass()));
        }
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                properties.put(field.getName(), new FieldProperty(field));
            }
        }
        return properties;
    }

    /**
     * A field of a schema class, read through its getter when it has one (JAXB getters create missing lists).
     */
    public static class FieldProperty
        extends BaseProperty {

        private final Field field;

        private final Method getter;

        FieldProperty(Field field) {
            super(field.getName(), field.getType());
            this.field = field;
            field.setAccessible(true);
            this.getter = findGetter(field);
        }

        /**
         * @return the class that declares the field
         */
        public Class<?> getParent() {
            return field.getDeclaringClass();
        }

        public boolean isReadable() {
            return true;
        }

        public Object read(Object obj) {
            try {
                return getter != null ? getter.invoke(obj) : field.get(obj);
            } catch (Exception e) {
                throw InspectorException.newException(e);
            }
        }

        public boolean isWritable() {
            return !Modifier.isFinal(field.getModifiers());
        }

        public Type getGenericType() {
            return field.getGenericType();
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
        public Annotation getAnnotation(Class annotation) {
            return field.getAnnotation(annotation);
        }

        private static Method findGetter(Field field) {
            for (String prefix : new String[] { "get", "is" }) {
                try {
                    return field.getDeclaringClass().getMethod(prefix + StringUtils.capitalize(field.getName()));
                } catch (NoSuchMethodException e) {
                    // try the next prefix
                }
            }
            return null;
        }
    }
}
