/* Stand-in for JBoss Seam 2 (not served by any registry): the locale of the current user. */
package org.jboss.seam.international;

public class Locale extends org.jboss.seam.core.Locale {
}
