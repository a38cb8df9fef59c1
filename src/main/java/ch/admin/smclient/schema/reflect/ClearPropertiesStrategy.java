package ch.admin.smclient.schema.reflect;

import ch.admin.smclient.schema.MinOccursVisitor;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Resets the optional (minOccurs 0) properties that the form left empty before the object is written: blank texts and
 * bound objects without any value become null, and such items leave their lists, so that no empty element is
 * marshalled.
 */
public class ClearPropertiesStrategy implements Strategy {

  @Override
  public boolean shouldExecute(MinOccursVisitor visitor) throws Exception {
    return visitor.getMinOccurs().intValue() == 0;
  }

  @Override
  public void execute(Object object, PropertyDescriptor propertyDescriptor) throws Exception {
    if (propertyDescriptor.getReadMethod() == null) {
      return;
    }
    Object value = propertyDescriptor.getReadMethod().invoke(object);
    if (value instanceof Collection) {
      for (Iterator<?> items = ((Collection<?>) value).iterator(); items.hasNext();) {
        if (isEmpty(items.next())) {
          items.remove();
        }
      }
    } else if (value != null && isEmpty(value) && propertyDescriptor.getWriteMethod() != null) {
      propertyDescriptor.getWriteMethod().invoke(object, new Object[] { null });
    }
  }

  private boolean isEmpty(Object value) throws Exception {
    if (value == null) {
      return true;
    }
    if (value instanceof String) {
      return StringUtils.isBlank((String) value);
    }
    if (value instanceof Collection) {
      for (Object item : (Collection<?>) value) {
        if (!isEmpty(item)) {
          return false;
        }
      }
      return true;
    }
    if (!PropertyIterator.isBound(value.getClass())) {
      return false;
    }
    for (PropertyDescriptor property : Introspector.getBeanInfo(value.getClass(), Object.class)
        .getPropertyDescriptors()) {
      // JAXB reads an optional Boolean through isX(), which java.beans does not take for a getter
      Method getter = property.getReadMethod() != null ? property.getReadMethod()
          : MethodUtils.getAccessibleMethod(value.getClass(), "is" + StringUtils.capitalize(property.getName()),
              new Class[0]);
      if (getter != null && !isEmpty(getter.invoke(value))) {
        return false;
      }
    }
    return true;
  }
}
