/* Stand-in for JBoss Seam 2 (not served by any registry): a component, its metadata and the lookup of its
   instances by name and class. An instance of an intercepted component is a subclass proxy: each call on it
   injects @In/@RequestParameter fields, outjects @Out/@DataModel fields afterwards and handles @Begin/@End,
   @Transactional, @Synchronized, @Asynchronous and @RaiseEvent (see ComponentInterceptor). */
package org.jboss.seam;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.model.DataModel;
import javax.faces.model.ListDataModel;
import javax.servlet.http.HttpServletRequest;

import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.JndiName;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Startup;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.Unwrap;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.annotations.web.RequestParameter;
import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.core.Expressions;
import org.jboss.seam.core.Init;
import org.jboss.seam.jsf.SetDataModel;
import org.jboss.seam.log.Logging;
import org.jboss.seam.web.ServletContexts;

public class Component {

    private static final org.jboss.seam.log.LogProvider log = Logging.getLogProvider(Component.class);

    private final Class<?> beanClass;
    private final String name;
    private final ScopeType scope;
    private final boolean startup;
    private final String[] dependencies;
    private final String jndiName;
    private final boolean autoCreate;
    private final boolean intercepted;
    private final boolean synchronize;
    private final int precedence;

    final List<Field> inFields = new ArrayList<Field>();
    final List<Field> outFields = new ArrayList<Field>();
    final List<Field> dataModelFields = new ArrayList<Field>();
    final List<Field> requestParameterFields = new ArrayList<Field>();
    private final List<Field> loggerFields = new ArrayList<Field>();
    private final List<Method> createMethods = new ArrayList<Method>();
    private final List<Method> destroyMethods = new ArrayList<Method>();
    private Method unwrapMethod;

    private volatile Class<?> proxyClass;

    public Component(Class<?> beanClass) {
        this(beanClass, Seam.getComponentName(beanClass), Seam.getComponentScope(beanClass),
                beanClass.isAnnotationPresent(Startup.class), dependencies(beanClass), jndiName(beanClass));
    }

    public Component(Class<?> beanClass, String name, ScopeType scope, boolean startup, String[] dependencies,
            String jndiName) {
        this.beanClass = beanClass;
        this.name = name;
        this.scope = scope;
        this.startup = startup;
        this.dependencies = dependencies;
        this.jndiName = jndiName;
        this.autoCreate = beanClass.isAnnotationPresent(AutoCreate.class);
        this.intercepted = !beanClass.isAnnotationPresent(BypassInterceptors.class);
        this.synchronize = beanClass.isAnnotationPresent(Synchronized.class)
                || (scope == ScopeType.SESSION || scope == ScopeType.CONVERSATION);
        Install install = beanClass.getAnnotation(Install.class);
        this.precedence = install == null ? Install.APPLICATION : install.precedence();
        scan();
        if (Contexts.isApplicationContextActive()) {
            Init.instance().addObserversAndFactories(this);
        }
    }

    private static String[] dependencies(Class<?> beanClass) {
        Install install = beanClass.getAnnotation(Install.class);
        return install == null ? new String[0] : install.dependencies();
    }

    private static String jndiName(Class<?> beanClass) {
        JndiName jndi = beanClass.getAnnotation(JndiName.class);
        return jndi == null ? null : jndi.value();
    }

    private void scan() {
        for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(In.class)) {
                    inFields.add(accessible(field));
                }
                if (field.isAnnotationPresent(Out.class)) {
                    outFields.add(accessible(field));
                }
                if (field.isAnnotationPresent(org.jboss.seam.annotations.datamodel.DataModel.class)) {
                    dataModelFields.add(accessible(field));
                }
                if (field.isAnnotationPresent(RequestParameter.class)) {
                    requestParameterFields.add(accessible(field));
                }
                if (field.isAnnotationPresent(Logger.class)) {
                    loggerFields.add(accessible(field));
                }
            }
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Create.class)) {
                    createMethods.add(0, accessible(method));
                }
                if (method.isAnnotationPresent(Destroy.class)) {
                    destroyMethods.add(accessible(method));
                }
                if (method.isAnnotationPresent(Unwrap.class) && unwrapMethod == null) {
                    unwrapMethod = accessible(method);
                }
            }
        }
    }

    private static <T extends java.lang.reflect.AccessibleObject> T accessible(T member) {
        member.setAccessible(true);
        return member;
    }

    // ---------------------------------------------------------------- metadata

    public String getName() {
        return name;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    public ScopeType getScope() {
        return scope;
    }

    public boolean isStartup() {
        return startup;
    }

    public String[] getDependencies() {
        return dependencies;
    }

    public String getJndiName() {
        return jndiName;
    }

    public boolean isAutoCreate() {
        return autoCreate;
    }

    public boolean isSynchronize() {
        return synchronize;
    }

    public int getPrecedence() {
        return precedence;
    }

    public boolean isInterceptionEnabled() {
        return intercepted;
    }

    @Override
    public String toString() {
        return "Component(" + name + ")";
    }

    // ---------------------------------------------------------------- lookup

    public static Component forName(String name) {
        if (!Contexts.isApplicationContextActive()) {
            return null;
        }
        return (Component) Contexts.getApplicationContext().get(name + ".component");
    }

    public static Object getInstance(Class<?> clazz) {
        return getInstance(nameOf(clazz), true);
    }

    public static Object getInstance(Class<?> clazz, boolean create) {
        return getInstance(nameOf(clazz), create);
    }

    public static Object getInstance(Class<?> clazz, ScopeType scope) {
        return getInstance(nameOf(clazz), scope, true);
    }

    public static Object getInstance(String name) {
        return getInstance(name, true);
    }

    public static Object getInstance(String name, ScopeType scope) {
        return getInstance(name, scope, true);
    }

    private static String nameOf(Class<?> clazz) {
        String name = Seam.getComponentName(clazz);
        if (name == null) {
            throw new IllegalArgumentException("not a Seam component: " + clazz.getName());
        }
        return name;
    }

    /**
     * The value of a context variable: first the stateful contexts, then (when create is set or the
     * component or factory auto-creates) a new instance of the component of that name, or the value of the
     * factory of that name.
     */
    public static Object getInstance(String name, boolean create) {
        if (!Contexts.isApplicationContextActive()) {
            throw new IllegalStateException("No application context active");
        }
        Object result = Contexts.lookupInStatefulContexts(name);
        Component component = forName(name);
        if (result == null) {
            String alias = Init.instance().getAlias(name);
            if (alias != null) {
                return getInstance(alias, true); // the built-in short names are auto-create factories
            }
            if (component != null) {
                if (create || component.isAutoCreate()) {
                    result = component.newInstance();
                } else if (Init.instance().isAutoCreateFactory(name)) {
                    result = Init.instance().callFactory(name); // an auto-create factory of the component's name
                }
            } else if (create || Init.instance().isAutoCreateFactory(name)) {
                result = Init.instance().callFactory(name);
            }
        }
        return component == null ? result : component.unwrap(result);
    }

    public static Object getInstance(String name, ScopeType scope, boolean create) {
        if (!Contexts.isApplicationContextActive()) {
            throw new IllegalStateException("No application context active");
        }
        Object result = scope.isContextActive() ? scope.getContext().get(name) : null;
        Component component = forName(name);
        if (result == null && component != null && (create || component.isAutoCreate())
                && component.getScope() == scope) {
            result = component.newInstance();
        }
        return component == null ? result : component.unwrap(result);
    }

    private Object unwrap(Object instance) {
        if (instance == null || unwrapMethod == null || !beanClass.isInstance(instance)) {
            return instance;
        }
        try {
            return unwrapMethod.invoke(instance);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- instances

    /**
     * Creates an instance, puts it into the context of the component's scope and calls its @Create
     * methods.
     */
    public Object newInstance() {
        Object instance = instantiate();
        if (scope != ScopeType.STATELESS && scope.isContextActive()) {
            scope.getContext().set(name, instance);
        }
        for (Method create : createMethods) {
            invokeOnProxy(instance, create, new Object[create.getParameterCount()]);
        }
        return instance;
    }

    private Object instantiate() {
        try {
            Object instance;
            Class<?> proxy = intercepted ? getProxyClass() : null;
            if (proxy != null) {
                instance = proxy.getDeclaredConstructor().newInstance();
                ((ProxyObject) instance).setHandler(new ComponentInterceptor(this));
            } else {
                java.lang.reflect.Constructor<?> constructor = beanClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                instance = constructor.newInstance();
            }
            for (Field field : loggerFields) {
                boolean isStatic = Modifier.isStatic(field.getModifiers());
                if (!isStatic || field.get(null) == null) {
                    field.set(isStatic ? null : instance, Logging.getLog(beanClass));
                }
            }
            return instance;
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not instantiate Seam component: " + name, e);
        }
    }

    private Class<?> getProxyClass() {
        if (proxyClass == null) {
            synchronized (this) {
                if (proxyClass == null) {
                    if (Modifier.isFinal(beanClass.getModifiers())) {
                        return null;
                    }
                    ProxyFactory factory = new ProxyFactory();
                    factory.setSuperclass(beanClass);
                    factory.setFilter(m -> m.getDeclaringClass() != Object.class && !Modifier.isStatic(m.getModifiers()));
                    try {
                        proxyClass = factory.createClass(MethodHandles.privateLookupIn(beanClass, MethodHandles.lookup()));
                    } catch (IllegalAccessException | RuntimeException e) {
                        proxyClass = factory.createClass();
                    }
                }
            }
        }
        return proxyClass;
    }

    /** Calls the @Destroy methods of an instance whose context ends. */
    public void destroy(Object instance) {
        for (Method destroy : destroyMethods) {
            try {
                invokeOnProxy(instance, destroy, new Object[destroy.getParameterCount()]);
            } catch (RuntimeException e) {
                log.warn("could not destroy component " + name, e);
            }
        }
    }

    /** Calls a method of the instance through its proxy, so that the component's interception applies. */
    public static Object invokeOnProxy(Object instance, Method method, Object[] args) {
        try {
            Method target = method;
            if (!Modifier.isPublic(method.getModifiers())) {
                target.setAccessible(true);
            }
            return target.invoke(instance, args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new SneakyThrow().sneaky(t);
    }

    private static class SneakyThrow {
        RuntimeException sneaky(Throwable t) {
            SneakyThrow.<RuntimeException> doThrow(t);
            return null;
        }

        @SuppressWarnings("unchecked")
        static <E extends Throwable> void doThrow(Throwable t) throws E {
            throw (E) t;
        }
    }

    // ---------------------------------------------------------------- bijection

    void inject(Object instance) throws IllegalAccessException {
        for (Field field : inFields) {
            In in = field.getAnnotation(In.class);
            String varName = in.value().length() == 0 ? field.getName() : in.value();
            Object value;
            if (varName.startsWith("#{")) {
                value = Expressions.instance().createValueExpression(varName).getValue();
            } else if (in.scope() != ScopeType.UNSPECIFIED) {
                value = in.scope().isContextActive() ? in.scope().getContext().get(varName) : null;
                if (value == null && in.create()) {
                    value = getInstance(varName, in.scope(), true);
                }
            } else {
                value = getInstance(varName, in.create());
            }
            if (value == null && in.required()) {
                throw new RequiredException("@In attribute requires non-null value: " + name + "." + field.getName());
            }
            if (value instanceof DataModel && !DataModel.class.isAssignableFrom(field.getType())) {
                value = ((DataModel<?>) value).getWrappedData();
            }
            field.set(instance, value);
        }
        if (!requestParameterFields.isEmpty()) {
            HttpServletRequest request = ServletContexts.instance().getRequest();
            for (Field field : requestParameterFields) {
                String param = field.getAnnotation(RequestParameter.class).value();
                param = param.length() == 0 ? field.getName() : param;
                field.set(instance, request == null ? null : convert(field.getType(), request.getParameterValues(param)));
            }
        }
    }

    /**
     * In this stub only String, int/Integer, long/Long and boolean/Boolean fields are converted. A
     * field of any other non-array type, such as Double, receives the first raw string, which
     * fails when it is set on the field; Seam converts further types such as Double. For example,
     * page=3&page=7 put into an int field gives 3, while a missing parameter gives 0 for an int
     * field and false for a boolean field.
     */
    private static Object convert(Class<?> type, String[] values) {
        if (type.isArray()) {
            return values;
        }
        String value = values == null || values.length == 0 ? null : values[0];
        if (value == null || type == String.class) {
            return type.isPrimitive() ? (type == boolean.class ? Boolean.FALSE : 0) : value;
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value.trim());
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(value.trim());
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value.trim());
        }
        return value;
    }

    void outject(Object instance) throws IllegalAccessException {
        for (Field field : outFields) {
            Out out = field.getAnnotation(Out.class);
            String varName = out.value().length() == 0 ? field.getName() : out.value();
            Object value = field.get(instance);
            if (value == null && out.required()) {
                throw new RequiredException("@Out attribute requires non-null value: " + name + "." + field.getName());
            }
            ScopeType target = out.scope();
            if (target == ScopeType.UNSPECIFIED) {
                Component valueComponent = value == null ? null : forName(varName);
                target = valueComponent != null && valueComponent.getBeanClass().isInstance(value)
                        ? valueComponent.getScope() : ownScope();
            }
            if (target.isContextActive()) {
                target.getContext().set(varName, value);
            }
        }
        for (Field field : dataModelFields) {
            org.jboss.seam.annotations.datamodel.DataModel annotation = field
                    .getAnnotation(org.jboss.seam.annotations.datamodel.DataModel.class);
            String varName = annotation.value().length() == 0 ? field.getName() : annotation.value();
            ScopeType target = annotation.scope() == ScopeType.UNSPECIFIED ? ownScope() : annotation.scope();
            if (!target.isContextActive()) {
                continue;
            }
            Context context = target.getContext();
            Object value = field.get(instance);
            Object existing = context.get(varName);
            if (value == null) {
                context.remove(varName);
            } else if (!(existing instanceof DataModel) || ((DataModel<?>) existing).getWrappedData() != value) {
                context.set(varName, wrap(value));
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static DataModel<?> wrap(Object value) {
        if (value instanceof List) {
            return new ListDataModel((List) value);
        }
        if (value instanceof Set) {
            return new SetDataModel((Set) value);
        }
        if (value instanceof Map) {
            return new ListDataModel(new ArrayList(((Map) value).entrySet()));
        }
        if (value instanceof Collection) {
            return new ListDataModel(new ArrayList((Collection) value));
        }
        return new javax.faces.model.ArrayDataModel((Object[]) value);
    }

    private ScopeType ownScope() {
        return scope == ScopeType.STATELESS ? ScopeType.EVENT : scope;
    }

    void disinject(Object instance) throws IllegalAccessException {
        for (Field field : inFields) {
            if (!field.getType().isPrimitive()) {
                field.set(instance, null);
            }
        }
    }

    // ---------------------------------------------------------------- factories and observers

    /** The @Factory methods of the component: variable name → method. */
    public Map<String, Method> getFactoryMethods() {
        Map<String, Method> result = new java.util.HashMap<String, Method>();
        for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Factory factory = method.getAnnotation(Factory.class);
                if (factory != null) {
                    String var = factory.value().length() == 0 ? propertyName(method.getName()) : factory.value();
                    result.putIfAbsent(var, accessible(method));
                }
            }
        }
        return result;
    }

    /** The @Observer methods of the component. */
    public List<Method> getObserverMethods() {
        List<Method> result = new ArrayList<Method>();
        for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Observer.class)) {
                    result.add(accessible(method));
                }
            }
        }
        return result;
    }

    private static String propertyName(String methodName) {
        String name = methodName.startsWith("get") ? methodName.substring(3) : methodName;
        return java.beans.Introspector.decapitalize(name);
    }

    /** Thrown when a required @In or @Out value is null. */
    public static class RequiredException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public RequiredException(String message) {
            super(message);
        }
    }
}
