/* Stand-in for JBoss Seam 2 (not served by any registry): the application's registry of components,
   observers, factories and aliases, and the settings read from WEB-INF/components.xml. */
package org.jboss.seam.core;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.contexts.Contexts;

public class Init {

    public static final String NAME = "org.jboss.seam.core.init";

    private final Map<String, List<ObserverMethod>> observers = new ConcurrentHashMap<String, List<ObserverMethod>>();
    private final Map<String, FactoryMethod> factories = new ConcurrentHashMap<String, FactoryMethod>();
    private final Map<String, String> aliases = new ConcurrentHashMap<String, String>();
    private final Map<String, String> settings = new ConcurrentHashMap<String, String>();

    public static Init instance() {
        if (!Contexts.isApplicationContextActive()) {
            throw new IllegalStateException("No application context active");
        }
        Init init = (Init) Contexts.getApplicationContext().get(NAME);
        // When no Init is stored in the application context, this stub creates and stores one;
        // Seam's Init.instance throws an IllegalStateException instead.
        if (init == null) {
            synchronized (Init.class) {
                init = (Init) Contexts.getApplicationContext().get(NAME);
                if (init == null) {
                    init = new Init();
                    Contexts.getApplicationContext().set(NAME, init);
                }
            }
        }
        return init;
    }

    /**
     * Registers a component under its name unless one of higher precedence holds the name already.
     */
    public boolean addComponent(Component component) {
        Component existing = Component.forName(component.getName());
        if (existing != null && existing.getPrecedence() > component.getPrecedence()) {
            return false;
        }
        if (existing != null) {
            removeObserversAndFactories(existing);
        }
        Contexts.getApplicationContext().set(component.getName() + ".component", component);
        addObserversAndFactories(component);
        return true;
    }

    public void addObserversAndFactories(Component component) {
        for (Method method : component.getObserverMethods()) {
            Observer observer = method.getAnnotation(Observer.class);
            for (String type : observer.value()) {
                List<ObserverMethod> list = observers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<ObserverMethod>());
                list.removeIf(o -> o.componentName.equals(component.getName()) && o.method.getName().equals(method.getName()));
                list.add(new ObserverMethod(component.getName(), method, observer.create()));
            }
        }
        for (Map.Entry<String, Method> entry : component.getFactoryMethods().entrySet()) {
            factories.put(entry.getKey(), new FactoryMethod(component.getName(), entry.getValue()));
        }
    }

    private void removeObserversAndFactories(Component component) {
        for (List<ObserverMethod> list : observers.values()) {
            list.removeIf(o -> o.componentName.equals(component.getName()));
        }
        factories.values().removeIf(f -> f.componentName.equals(component.getName()));
    }

    public List<ObserverMethod> getObservers(String type) {
        List<ObserverMethod> list = observers.get(type);
        return list == null ? new ArrayList<ObserverMethod>() : list;
    }

    public boolean isAutoCreateFactory(String name) {
        FactoryMethod factory = factories.get(name);
        return factory != null && factory.method.getAnnotation(Factory.class).autoCreate();
    }

    /**
     * Calls the factory of a context variable; a value it returns is put into the factory's scope (by
     * default the scope of its component, EVENT for a stateless one).
     */
    public Object callFactory(String name) {
        FactoryMethod factory = factories.get(name);
        if (factory == null) {
            return null;
        }
        Object owner = Component.getInstance(factory.componentName, true);
        if (owner == null) {
            return null;
        }
        Object result = Component.invokeOnProxy(owner, factory.method, new Object[0]);
        if (result == null) {
            return Contexts.lookupInStatefulContexts(name);
        }
        ScopeType scope = factory.method.getAnnotation(Factory.class).scope();
        if (scope == ScopeType.UNSPECIFIED) {
            scope = Component.forName(factory.componentName).getScope();
        }
        if (scope == ScopeType.STATELESS) {
            scope = ScopeType.EVENT;
        }
        if (scope.isContextActive()) {
            scope.getContext().set(name, result);
        }
        return result;
    }

    public void addAlias(String alias, String name) {
        aliases.put(alias, name);
    }

    public String getAlias(String name) {
        return aliases.get(name);
    }

    public String getSetting(String key) {
        return settings.get(key);
    }

    public String getSetting(String key, String defaultValue) {
        String value = settings.get(key);
        return value == null ? defaultValue : value;
    }

    public void setSetting(String key, String value) {
        settings.put(key, value);
    }

    public static class ObserverMethod {
        final String componentName;
        final Method method;
        final boolean create;

        ObserverMethod(String componentName, Method method, boolean create) {
            this.componentName = componentName;
            this.method = method;
            this.create = create;
        }
    }

    static class FactoryMethod {
        final String componentName;
        final Method method;

        FactoryMethod(String componentName, Method method) {
            this.componentName = componentName;
            this.method = method;
        }
    }
}
