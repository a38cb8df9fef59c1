/* Stand-in for JBoss Seam 2 (not served by any registry): the JNDI initial context of the application
   server; here the in-memory naming of org.jnp.interfaces.NamingContextFactory unless the system property
   java.naming.factory.initial names another. That naming also answers the java: names (java:comp/UserTransaction),
   which a servlet container would otherwise look up in its own java: name space. */
package org.jboss.seam.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

import org.jnp.interfaces.NamingContextFactory;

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
        if (!NamingContextFactory.class.getName().equals(env.get(Context.INITIAL_CONTEXT_FACTORY))) {
            return new InitialContext(env);
        }
        return new InitialContext(env) {
            @Override
            protected Context getURLOrDefaultInitCtx(String name) throws NamingException {
                return getDefaultInitCtx();
            }

            @Override
            protected Context getURLOrDefaultInitCtx(Name name) throws NamingException {
                return getDefaultInitCtx();
            }
        };
    }
}
