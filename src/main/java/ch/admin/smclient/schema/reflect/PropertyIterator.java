package ch.admin.smclient.schema.reflect;

import ch.admin.smclient.schema.MinOccursVisitor;
import ch.admin.smclient.schema.SchemaVisitor;

import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.XSType;
import com.sun.xml.xsom.visitor.XSVisitor;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.XmlType;

/**
 * Walks the properties (java.beans) of an object of the JAXB binding of a schema, down through the bound objects it
 * holds, and hands each property whose minOccurs in the schema the strategy accepts to the strategy.
 */
public class PropertyIterator {

  private static final String DEFAULT = "##default";

  private XSSchemaSet schemaSet;

  private final Strategy strategy;

  public PropertyIterator(Strategy strategy) {
    this.strategy = strategy;
  }

  public PropertyIterator(XSSchemaSet schemaSet, Strategy strategy) {
    this(strategy);
    this.schemaSet = schemaSet;
  }

  public void setSchemaSet(XSSchemaSet schemaSet) {
    this.schemaSet = schemaSet;
  }

  /**
   * Iterates the object and everything bound it holds. A class is instantiated first; the result is the object.
   */
  public Object iterate(Object object) throws Exception {
    return iterate(object, true);
  }

  /**
   * @param recursive
   *          false to iterate the object's own properties only
   */
  public Object iterate(Object object, boolean recursive) throws Exception {
    if (object instanceof Class) {
      object = ((Class<?>) object).newInstance();
    }
    if (object != null) {
      iterate(object, findType(object.getClass()), recursive);
    }
    return object;
  }

  private void iterate(Object object, XSType type, boolean recursive) throws Exception {
    SchemaVisitor elements = new SchemaVisitor();
    if (type != null && type.isComplexType()) {
      type.asComplexType().getContentType().visit((XSVisitor) elements);
    }

    for (PropertyDescriptor property : Introspector.getBeanInfo(object.getClass(), Object.class)
        .getPropertyDescriptors()) {
      MinOccursVisitor minOccurs = new MinOccursVisitor(property.getName());
      if (type != null && type.isComplexType()) {
        type.asComplexType().getContentType().visit(minOccurs);
      }
      if (strategy.shouldExecute(minOccurs)) {
        strategy.execute(object, property);
      }

      if (recursive && property.getReadMethod() != null) {
        XSElementDecl element = elements.getFields().get(property.getName());
        XSType elementType = element == null ? null : element.getType();
        Object value = property.getReadMethod().invoke(object);
        if (value instanceof Collection) {
          for (Object item : new ArrayList<Object>((Collection<?>) value)) {
            iterateBound(item, elementType);
          }
        } else {
          iterateBound(value, elementType);
        }
      }
    }
  }

  private void iterateBound(Object value, XSType type) throws Exception {
    if (value != null && isBound(value.getClass())) {
      iterate(value, type != null ? type : findType(value.getClass()), true);
    }
  }

  /**
   * The schema type of a bound class: its named type, or the type of the root element it stands for.
   */
  private XSType findType(Class<?> clazz) {
    XmlType xmlType = clazz.getAnnotation(XmlType.class);
    if (schemaSet == null || xmlType == null) {
      return null;
    }
    if (xmlType.name().length() > 0) {
      return schemaSet.getComplexType(namespace(clazz, xmlType.namespace()), xmlType.name());
    }
    XmlRootElement root = clazz.getAnnotation(XmlRootElement.class);
    if (root != null) {
      XSElementDecl element = schemaSet.getElementDecl(namespace(clazz, root.namespace()), root.name());
      return element == null ? null : element.getType();
    }
    return null;
  }

  /**
   * An unset namespace is the one of the package (package-info's XmlSchema).
   */
  private static String namespace(Class<?> clazz, String namespace) {
    if (!DEFAULT.equals(namespace)) {
      return namespace;
    }
    XmlSchema schema = clazz.getPackage() == null ? null : clazz.getPackage().getAnnotation(XmlSchema.class);
    return schema == null ? "" : schema.namespace();
  }

  /**
   * A class of the JAXB binding that can be instantiated (not an enum, not abstract).
   */
  static boolean isBound(Class<?> clazz) {
    return clazz != null && clazz.isAnnotationPresent(XmlType.class) && !clazz.isEnum()
        && !Modifier.isAbstract(clazz.getModifiers());
  }
}
