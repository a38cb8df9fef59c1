/* Stand-in for the application server's messaging subsystem (not served by any registry): runs an embedded
   HornetQ server in the web program's JVM, before the Seam components start. It takes in-VM connections only
   (the program and its listeners share the JVM), keeps its journal in a folder under the program's data folder
   (queued messages survive a restart, as the processors' "again after restart" promise needs), sends a message
   to the DLQ after its last delivery attempt, binds /ConnectionFactory in the JBoss naming stand-in and serves
   the platform MBeanServer, with HornetQ's management beans, through a JMX RMI connector on localhost. The web
   program registers it in web.xml before Seam's listener; tests call start/stop. Context parameters (all
   optional): messaging.data-directory (data/messaging), messaging.rmi-port (1090),
   messaging.max-delivery-attempts (10). */
package org.jboss.as.messaging;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.hornetq.api.core.SimpleString;
import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.registry.MapBindingRegistry;
import org.hornetq.core.remoting.impl.invm.InVMAcceptorFactory;
import org.hornetq.core.remoting.impl.invm.InVMConnectorFactory;
import org.hornetq.core.server.JournalType;
import org.hornetq.core.settings.impl.AddressSettings;
import org.hornetq.jms.server.config.JMSQueueConfiguration;
import org.hornetq.jms.server.config.impl.JMSConfigurationImpl;
import org.hornetq.jms.server.config.impl.JMSQueueConfigurationImpl;
import org.hornetq.jms.server.embedded.EmbeddedJMS;
import org.jnp.interfaces.NamingContextFactory;

public class MessagingListener implements ServletContextListener {

    /** The queues the server declares: the program's default queue names and the dead-letter queue. */
    static final String[] QUEUES = { "smclient.standard", "smclient.priority", "smclient.result", "DLQ" };

    private static EmbeddedJMS server;
    private static Registry registry;
    private static JMXConnectorServer connector;

    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        try {
            start(new File(param(context, "messaging.data-directory", "data/messaging")),
                    Integer.parseInt(param(context, "messaging.rmi-port", "1090")),
                    Integer.parseInt(param(context, "messaging.max-delivery-attempts", "10")));
        } catch (Exception e) {
            throw new IllegalStateException("could not start the messaging server", e);
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
        stop();
    }

    private static String param(ServletContext context, String name, String defaultValue) {
        String value = context.getInitParameter(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Starts the server once per JVM; later calls do nothing while it runs. The system property
     * messaging.rmi-port, where set, replaces the given port (the test runs reserve a free one).
     */
    public static synchronized void start(File dataDirectory, int rmiPort, int maxDeliveryAttempts) throws Exception {
        if (server != null) {
            return;
        }
        rmiPort = Integer.getInteger("messaging.rmi-port", rmiPort);
        ConfigurationImpl configuration = new ConfigurationImpl();
        configuration.setSecurityEnabled(false);
        configuration.setJMXManagementEnabled(true);
        configuration.setPersistenceEnabled(true);
        configuration.setJournalType(JournalType.NIO);
        configuration.setBindingsDirectory(new File(dataDirectory, "bindings").getPath());
        configuration.setJournalDirectory(new File(dataDirectory, "journal").getPath());
        configuration.setPagingDirectory(new File(dataDirectory, "paging").getPath());
        configuration.setLargeMessagesDirectory(new File(dataDirectory, "large-messages").getPath());
        configuration.setAcceptorConfigurations(Collections.singleton(
                new TransportConfiguration(InVMAcceptorFactory.class.getName())));
        AddressSettings queues = new AddressSettings();
        queues.setDeadLetterAddress(new SimpleString("jms.queue.DLQ"));
        queues.setMaxDeliveryAttempts(maxDeliveryAttempts);
        configuration.getAddressesSettings().put("jms.queue.#", queues);

        JMSConfigurationImpl jms = new JMSConfigurationImpl();
        for (String queue : QUEUES) {
            jms.getQueueConfigurations().add((JMSQueueConfiguration) new JMSQueueConfigurationImpl(queue, null, true));
        }
        EmbeddedJMS embedded = new EmbeddedJMS();
        embedded.setConfiguration(configuration);
        embedded.setJmsConfiguration(jms);
        embedded.setRegistry(new MapBindingRegistry());
        embedded.setMbeanServer(ManagementFactory.getPlatformMBeanServer());
        embedded.start();
        server = embedded;

        NamingContextFactory.bindName("/ConnectionFactory", HornetQJMSClient.createConnectionFactoryWithoutHA(
                JMSFactoryType.CF, new TransportConfiguration(InVMConnectorFactory.class.getName())));

        // the JMX connector answers on localhost only
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "localhost");
        }
        RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        registry = LocateRegistry.createRegistry(rmiPort, null, loopback);
        Map<String, Object> environment = new HashMap<String, Object>();
        environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        connector = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + rmiPort + "/jmxrmi"), environment,
                ManagementFactory.getPlatformMBeanServer());
        connector.start();
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        NamingContextFactory.unbindName("/ConnectionFactory");
        try {
            connector.stop();
            UnicastRemoteObject.unexportObject(registry, true);
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException("could not stop the messaging server", e);
        } finally {
            server = null;
        }
    }
}
