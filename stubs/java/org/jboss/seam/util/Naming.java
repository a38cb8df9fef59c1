/* Stand-in for JBoss Seam 2 (not served by any registry): the JNDI initial context of the application
   server; here the in-memory naming of org.jnp.interfaces.NamingContextFactory unless the system property
   java.naming.factory.initial names another. */
package org.jboss.seam.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Naming {

    public static InitialContext getInitialContext() throws NamingException {
        return getInitialContext(new Hashtable<Object, Object>());
    }

    public static InitialContext getInitialContext(Hashtable<?, ?> properties) throws NamingException {
        Hashtable<Object, Object> env = new Hashtable<Object, Object>(properties);
        if (!env.containsKey(Context.INITIAL_CONTEXT_FACTORY)) {
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    System.getProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory"));
        }
        return new InitialContext(env);
    }
}
