/* Stand-in for JBoss Seam 2 (not served by any registry): resolves the EL names of context variables and
   components (#{user}, #{identity}, #{messages['key']}, #{adminBean.users}, ...). */
package org.jboss.seam.el;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;

import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;

public class SeamELResolver extends ELResolver {

    @Override
    public Object getValue(ELContext context, Object base, Object property) {
        // Any non-null base gives null here, whereas Seam's resolver also resolves properties on a
        // Seam namespace, which is how dotted component names resolve.
        if (base != null || property == null || !Contexts.isApplicationContextActive()) {
            return null;
        }
        Object value = Component.getInstance(property.toString(), true);
        if (value != null) {
            context.setPropertyResolved(true);
        }
        return value;
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
        Object value = getValue(context, base, property);
        return value == null ? null : value.getClass();
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
        return false;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
        return null;
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
        return base == null ? Object.class : null;
    }
}
