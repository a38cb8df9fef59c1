/* Stand-in for JBoss Seam 2 (not served by any registry): a context over a map; when it ends, the @Destroy
   methods of the components that live in it are called. */
package org.jboss.seam.contexts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;

public class BasicContext implements Context, Serializable {

    private static final long serialVersionUID = 1L;

    private final ScopeType type;
    private final Map<String, Object> map;

    public BasicContext(ScopeType type) {
        this(type, new ConcurrentHashMap<String, Object>());
    }

    /** A context over the given map (the session context over the attributes of the HTTP session). */
    public BasicContext(ScopeType type, Map<String, Object> map) {
        this.type = type;
        this.map = map;
    }

    public Object get(String name) {
        return map.get(name);
    }

    public void set(String name, Object value) {
        if (value == null) {
            map.remove(name);
        } else {
            map.put(name, value);
        }
    }

    public void remove(String name) {
        map.remove(name);
    }

    public boolean isSet(String name) {
        return map.containsKey(name);
    }

    public String[] getNames() {
        return map.keySet().toArray(new String[0]);
    }

    public ScopeType getType() {
        return type;
    }

    /**
     * Ends the context: calls the @Destroy methods of the component instances stored in it.
     */
    public void destroy() {
        List<String> names = new ArrayList<String>(map.keySet());
        for (String name : names) {
            Object value = map.get(name);
            Component component = Component.forName(name);
            if (value != null && component != null && component.getScope() == type) {
                component.destroy(value);
            }
        }
        map.clear();
    }

    @Override
    public String toString() {
        return type + " context " + map.keySet();
    }
}
