/* Stand-in for the application server's injection of @EJB fields into JAX-RS resources (not served by any
   registry): the program's beans are Seam components, so each @EJB field of a resource gets the component of
   the field's type, after RESTEasy's own injection. The web program names it in web.xml as the context
   parameter resteasy.injector.factory. */
package org.jboss.as.ee;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;

import org.jboss.resteasy.core.InjectorFactoryImpl;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;
import org.jboss.resteasy.spi.PropertyInjector;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.jboss.resteasy.spi.metadata.ResourceClass;
import org.jboss.seam.Component;

public class EjbInjectorFactory extends InjectorFactoryImpl {

    @Override
    @SuppressWarnings("rawtypes")
    public PropertyInjector createPropertyInjector(Class resourceClass, ResteasyProviderFactory factory) {
        return withEjbFields(resourceClass, super.createPropertyInjector(resourceClass, factory));
    }

    @Override
    public PropertyInjector createPropertyInjector(ResourceClass resourceClass, ResteasyProviderFactory factory) {
        return withEjbFields(resourceClass.getClazz(), super.createPropertyInjector(resourceClass, factory));
    }

    private static PropertyInjector withEjbFields(Class<?> clazz, final PropertyInjector injector) {
        final List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(EJB.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        if (fields.isEmpty()) {
            return injector;
        }
        return new PropertyInjector() {
            public void inject(Object target) {
                injector.inject(target);
                fill(fields, target);
            }

            public void inject(HttpRequest request, HttpResponse response, Object target) {
                injector.inject(request, response, target);
                fill(fields, target);
            }
        };
    }

    private static void fill(List<Field> fields, Object target) {
        for (Field field : fields) {
            try {
                field.set(target, Component.getInstance(field.getType()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
