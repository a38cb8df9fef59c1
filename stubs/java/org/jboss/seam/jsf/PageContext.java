/* Stand-in for JBoss Seam 2 (not served by any registry): the PAGE context, the view map of the current JSF
   view (the conversation context where no view is current). */
package org.jboss.seam.jsf;

import java.util.Map;

import javax.faces.context.FacesContext;

import org.jboss.seam.ScopeType;
import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;

public class PageContext implements Context {

    static void activate() {
        Contexts.setPageContext(new PageContext());
    }

    private static Map<String, Object> viewMap() {
        FacesContext faces = FacesContext.getCurrentInstance();
        return faces == null || faces.getViewRoot() == null ? null : faces.getViewRoot().getViewMap();
    }

    public Object get(String name) {
        Map<String, Object> map = viewMap();
        // This stub reads and writes one shared view map, while Seam keeps separate maps for the
        // restored page and the next page.
        return map == null ? Contexts.getConversationContext().get(name) : map.get(name);
    }

    public void set(String name, Object value) {
        Map<String, Object> map = viewMap();
        if (map == null) {
            Contexts.getConversationContext().set(name, value);
        } else if (value == null) {
            map.remove(name);
        } else {
            map.put(name, value);
        }
    }

    public void remove(String name) {
        set(name, null);
    }

    public boolean isSet(String name) {
        return get(name) != null;
    }

    public String[] getNames() {
        Map<String, Object> map = viewMap();
        return map == null ? Contexts.getConversationContext().getNames() : map.keySet().toArray(new String[0]);
    }

    public ScopeType getType() {
        return ScopeType.PAGE;
    }

}
