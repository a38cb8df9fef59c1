package ch.admin.smclient.jms.impl;

import ch.admin.smclient.jms.JMSService;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

/**
 * The exception listener. Whenever a problem with fatal result occurs, the Connector will be restarted.
 */
public class JMSExceptionListener implements ExceptionListener {
   
    private static Log LOG = Logging.getLog(JMSExceptionListener.class);
    
    private JMSService service;
    
    public JMSExceptionListener(JMSService jmsService ) {
        this.service = jmsService;
    }

    
    /**
     * Called by the JMS provider on a connection failure; reconnect then starts a new connector
     * thread.
     */
    public void onException(JMSException e) {
        LOG.error("########### HornetQ closed the connection. will now try to reconnect", e);
        service.reconnect();
    }

}
