/*
 * Returns the given object when it is non-null, otherwise the Seam component registered under
 * name.
 */
package ch.admin.smclient.util;

import org.jboss.seam.Component;

public class ServicesUtil {
	public static <T> T getComponent(T actual, String name) {
		T result;
		if (actual == null) {
			result = (T) Component.getInstance(name);
		 } else {
			  result = actual;
		}
		 return result;
	}

	/**
	 * Returns the given object when it is non-null, otherwise the Seam component of the given class.
	 */
	public static <T> T getComponent(T actual, Class<T> clazz) {
		return actual != null ? actual : getComponent(clazz);
	}

	/**
	 * The Seam component of the given class, looked up under its component name.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getComponent(Class<T> clazz) {
		return (T) Component.getInstance(clazz);
	}
}
