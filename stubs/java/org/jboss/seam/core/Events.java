/* Stand-in for JBoss Seam 2 (not served by any registry): raises an event to the @Observer methods of the
   components; the parameters are passed in order, and an observer without parameters gets none. */
package org.jboss.seam.core;

import java.lang.reflect.Method;

import org.jboss.seam.Component;

public class Events {

    private static final Events INSTANCE = new Events();

    public static Events instance() {
        Init.instance();
        return INSTANCE;
    }

    public void raiseEvent(String type, Object... parameters) {
        for (Init.ObserverMethod observer : Init.instance().getObservers(type)) {
            Object target = Component.getInstance(observer.componentName, observer.create);
            if (target == null) {
                continue;
            }
            Method method = observer.method;
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length && parameters != null && i < parameters.length; i++) {
                args[i] = parameters[i];
            }
            Component.invokeOnProxy(target, method, args);
        }
    }
}
