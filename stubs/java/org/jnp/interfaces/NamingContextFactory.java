/* Stand-in for the JBoss naming client (org.jboss.naming:jnp-client, not served by any registry): an
   InitialContextFactory whose contexts share one in-memory name space of this JVM, where the program's host
   stand-ins bind what the application server would (the JMS ConnectionFactory, the UserTransaction). The
   provider URL is accepted and not needed, as the naming service runs in the same JVM. */
package org.jnp.interfaces;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Hands out contexts that all read and write one static map of this JVM, keyed by the name with
 * surrounding spaces and leading slashes removed, so that a name bound through bindName or through
 * any context is seen by every later context; unlike the JBoss client, no naming server is
 * reached.
 */
public class NamingContextFactory implements InitialContextFactory {

    private static final Map<String, Object> names = new ConcurrentHashMap<String, Object>();

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        return new MemoryContext(environment);
    }

    /** Binds a name in the name space of this JVM (used by the host stand-ins). */
    public static void bindName(String name, Object value) {
        names.put(normalize(name), value);
    }

    public static void unbindName(String name) {
        names.remove(normalize(name));
    }

    private static String normalize(String name) {
        String result = name.trim();
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        return result;
    }

    private static class MemoryContext implements Context {

        private final Hashtable<Object, Object> environment;

        MemoryContext(Hashtable<?, ?> environment) {
            this.environment = environment == null ? new Hashtable<Object, Object>() : new Hashtable<Object, Object>(environment);
        }

        public Object lookup(String name) throws NamingException {
            Object value = names.get(normalize(name));
            if (value == null) {
                throw new NameNotFoundException(name + " not bound");
            }
            return value;
        }

        public Object lookup(Name name) throws NamingException {
            return lookup(name.toString());
        }

        public void bind(String name, Object obj) throws NamingException {
            if (names.putIfAbsent(normalize(name), obj) != null) {
                throw new NameAlreadyBoundException(name);
            }
        }

        public void bind(Name name, Object obj) throws NamingException {
            bind(name.toString(), obj);
        }

        public void rebind(String name, Object obj) {
            bindName(name, obj);
        }

        public void rebind(Name name, Object obj) {
            rebind(name.toString(), obj);
        }

        public void unbind(String name) {
            unbindName(name);
        }

        public void unbind(Name name) {
            unbind(name.toString());
        }

        public void rename(String oldName, String newName) throws NamingException {
            Object value = lookup(oldName);
            bind(newName, value);
            unbind(oldName);
        }

        public void rename(Name oldName, Name newName) throws NamingException {
            rename(oldName.toString(), newName.toString());
        }

        /**
         * Listing and subcontexts throw OperationNotSupportedException in this stub, whereas the
         * JBoss naming service supports them; a name such as "a/b" is stored here as one flat key.
         */
        public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public void destroySubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public void destroySubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public Context createSubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public Context createSubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public Object lookupLink(String name) throws NamingException {
            return lookup(name);
        }

        public Object lookupLink(Name name) throws NamingException {
            return lookup(name);
        }

        public NameParser getNameParser(String name) {
            return CompositeName::new;
        }

        public NameParser getNameParser(Name name) {
            return CompositeName::new;
        }

        public Name composeName(Name name, Name prefix) throws NamingException {
            return ((Name) prefix.clone()).addAll(name);
        }

        public String composeName(String name, String prefix) {
            return prefix.isEmpty() ? name : prefix + "/" + name;
        }

        public Object addToEnvironment(String propName, Object propVal) {
            return environment.put(propName, propVal);
        }

        public Object removeFromEnvironment(String propName) {
            return environment.remove(propName);
        }

        public Hashtable<?, ?> getEnvironment() {
            return environment;
        }

        public void close() {
        }

        public String getNameInNamespace() {
            return "";
        }
    }
}
