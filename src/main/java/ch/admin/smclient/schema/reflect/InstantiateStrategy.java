package ch.admin.smclient.schema.reflect;

import ch.admin.smclient.schema.MinOccursVisitor;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Creates the required parts of a new object: each required (minOccurs > 0) property of a bound type gets a new
 * instance, and each empty required list of a bound type gets its first item. Simple values stay empty.
 */
public class InstantiateStrategy implements Strategy {

  @Override
  public boolean shouldExecute(MinOccursVisitor visitor) throws Exception {
    return visitor.getMinOccurs().intValue() > 0;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void execute(Object object, PropertyDescriptor propertyDescriptor) throws Exception {
    Method getter = propertyDescriptor.getReadMethod();
    if (getter == null) {
      return;
    }
    if (List.class.isAssignableFrom(propertyDescriptor.getPropertyType())) {
      // JAXB list properties have no setter: the getter gives the live list
      List<Object> list = (List<Object>) getter.invoke(object);
      Class<?> itemType = itemType(getter);
      if (list != null && list.isEmpty() && PropertyIterator.isBound(itemType)) {
        list.add(itemType.newInstance());
      }
    } else if (PropertyIterator.isBound(propertyDescriptor.getPropertyType())
        && propertyDescriptor.getWriteMethod() != null && shouldReplace(getter.invoke(object))) {
      propertyDescriptor.getWriteMethod().invoke(object, propertyDescriptor.getPropertyType().newInstance());
    }
  }

  /**
   * A new object has no values, so any value is replaced.
   */
  protected boolean shouldReplace(Object value) {
    return true;
  }

  private static Class<?> itemType(Method getter) {
    Type type = getter.getGenericReturnType();
    if (type instanceof ParameterizedType) {
      Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
      if (item instanceof Class) {
        return (Class<?>) item;
      }
    }
    return null;
  }
}
