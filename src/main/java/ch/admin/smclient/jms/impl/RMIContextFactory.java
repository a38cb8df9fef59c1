package ch.admin.smclient.jms.impl;

import com.sun.jndi.url.rmi.rmiURLContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * JMX RMI context factory for JMX client connection #getInitialContext(Hashtable)
 * 
 * 
 * HornetQ uses a Java Management Extensions (JMX) API for management interface.
 */
public class RMIContextFactory implements InitialContextFactory {

    /**
     * @see javax.naming.spi.InitialContextFactory#getInitialContext(java.util.Hashtable)
     */
    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        // Wraps the JDK RMI URL context so the JMX connector can resolve an rmi: service URL from
        // the given environment.
        return new rmiURLContext(environment);
    }

}
