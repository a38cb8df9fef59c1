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
}
