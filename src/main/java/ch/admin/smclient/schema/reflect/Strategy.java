package ch.admin.smclient.schema.reflect;

import ch.admin.smclient.schema.MinOccursVisitor;

import java.beans.PropertyDescriptor;

/**
 * What PropertyIterator does with each property of a bound object. The visitor holds the property's minOccurs in the
 * schema (0 when the schema does not know the property).
 */
public interface Strategy {

  boolean shouldExecute(MinOccursVisitor visitor) throws Exception;

  void execute(Object object, PropertyDescriptor propertyDescriptor) throws Exception;
}
