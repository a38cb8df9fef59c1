package ch.admin.smclient.schema.reflect;

/**
 * Completes an object that was loaded from XML: only the required parts that are still missing are instantiated,
 * loaded values stay.
 */
public class InstantiateNullStrategy extends InstantiateStrategy {

  @Override
  protected boolean shouldReplace(Object value) {
    return value == null;
  }
}
