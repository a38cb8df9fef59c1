/*
 * JSF converter between Role objects and the string form of their ids, for components that select
 * roles. getAsString writes the id. getAsObject parses the id and searches the list wrapped by the
 * injected roles DataModel. A string converts back to a Role only if that list contains a role
 * with that id; otherwise the result is null.
 */
package ch.admin.smclient.webbeans.admin;

import ch.admin.smclient.model.Role;

import java.io.Serializable;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.model.DataModel;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

/**
 * Converts strings to objects of type role
 *  
 */
@Name("roleConverter")
public class RoleConverter implements Converter, Serializable {
    @In(create = true)
    private DataModel roles;

    public String getAsString(FacesContext ctx, UIComponent comp, Object obj) {
        if (obj == null)
            return null;
        Role role = (Role) obj;
        return String.valueOf(role.getId());
    }

    public Object getAsObject(FacesContext ctx, UIComponent comp, String strVal) throws ConverterException {
        if (strVal == null || strVal.length() == 0)
            return null;
        // A non-numeric string makes Long.valueOf throw NumberFormatException.
        long id = Long.valueOf(strVal);
        // The DataModel's wrapped data must be a List of Role. The search is linear and returns
        // the first role with a matching id.
        List<Role> r = (List<Role>) roles.getWrappedData();
        for (Role role : r)
            if (role.getId().longValue() == id)
                return role;
        return null;
    }
}
