/* Stand-in for JBoss Seam 2 (not served by any registry): a context, a map of named variables. */
package org.jboss.seam.contexts;

import org.jboss.seam.ScopeType;

public interface Context {

    Object get(String name);

    void set(String name, Object value);

    void remove(String name);

    boolean isSet(String name);

    String[] getNames();

    ScopeType getType();
}
