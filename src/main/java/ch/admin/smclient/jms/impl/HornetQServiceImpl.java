/*
 * Connects to a HornetQ JMS server through JNDI, makes sure the standard, priority and result
 * queues exist through JMX, and sends messages to them as text. init starts a background thread
 * that connects, then starts one listener thread per queue, and retries every five minutes until
 * all of this succeeds. The disconnected flag links that thread with isConnected and reconnect.
 * FileRepository supplies the queue names, URLs and the listener timeout. The send methods use the
 * shared connection, so they work only after a connect has succeeded.
 */
package ch.admin.smclient.jms.impl;

import ch.admin.smclient.jms.JMSService;
import ch.admin.smclient.jms.Message;
import ch.admin.smclient.jms.SMClientJMSConfigurationException;
import ch.admin.smclient.jms.SMClientJMSException;
import ch.admin.smclient.jms.SMClientJMSSendingException;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.jms.QueueListener;
import ch.admin.smclient.util.ServicesUtil;

import java.util.HashMap;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang.ArrayUtils;
import org.hornetq.api.core.management.ObjectNameBuilder;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.management.JMSServerControl;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Startup;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

@Startup
@Scope(ScopeType.APPLICATION)
@Name("ch.admin.smclient.jms.impl.HornetQServiceImpl")
public class HornetQServiceImpl implements JMSService {
	
	private final Log log = Logging.getLog(HornetQServiceImpl.class);
	private Connection connection = null;
	private InitialContext initialContext = null;
	
	private QueueListener standardQueueListener;
	private QueueListener priorityQueueListener;
	private QueueListener resultQueueListener;
	
	/**
	 * Stays true until the connector thread has started all three listeners; reconnect sets it
	 * back to true, and the connector loop runs while it is true.
	 */
	private boolean disconnected = true;

	@In("fileRepository")
	FileRepository fileRepository;

	@Create
	public void init() {
		log.info("Connect to JMS");
		// Connecting on its own thread lets the @Create method return without waiting for the
		// broker.
		Thread connector = new Thread("JMS_ConnnectorThread"){
			@Override
			public void run() {
				while(disconnected){
					try {
						// Gives this non-request thread Seam contexts for one attempt, so
						// component lookups such as getFileRepository work; endCall in finally
						// closes them whether the attempt fails or not.
						Lifecycle.beginCall();
						log.info("Try to connect to JMS");
						connect();
						// The standard and priority listeners get the non-transactional processor
						// and the result listener gets the transactional one; each queue is made
						// to exist before its listener starts.
						standardQueueListener = startListener(getStandardQueue(), "StandardQueueListener", "NonTransactionalTextMessageProcessor");
						priorityQueueListener = startListener(getPriorityQueue(), "PriorityQueueListener", "NonTransactionalTextMessageProcessor");
						resultQueueListener = startListener(getResultQueue(), "ResultQueueListener", "TransactionalTextMessageProcessor");
						disconnected = false;
						log.info("JMS Setup done");
					} catch (SMClientJMSException e) {
						log.error("e-0500 | Can't connect to sM-Client Queue", e);
						try {
							close();
						} catch (Exception e2) {
							log.warn("Closing the incomplete JMS connection failed", e2);
						}
						// Clears the state of the failed attempt, so a later close does not shut
						// down listeners from it and the next attempt starts from nothing.
						standardQueueListener = priorityQueueListener = resultQueueListener = null;
						connection = null;
						initialContext = null;
						try {
							//retry every 5 minutes. like this not in endless loop to keep the logged messages a bit clean
							Thread.sleep(5*60*1000);
						} catch (InterruptedException e1) {
							// After an interrupt no further attempt is made, and disconnected
							// stays true.
							log.error("JMS connector thread sleeping interrupted. Will not connect anymore", e1);
							break;
						}
					} finally{
						Lifecycle.endCall();
					}
				}
			}
		};
		connector.start();
	}

	@Override
	public boolean isConnected() {
		return !disconnected;
	}

	@Override
	public void reconnect() {
		// Set before closing, so isConnected reports false at once; init then starts a new
		// connector thread.
		disconnected = true;
		try {
			close();
		} catch (Exception e) {
			log.warn("Closing the broken JMS connection failed", e);
		}
		init();
	}

	private QueueListener startListener(Queue queue, String listenerName, String processorComponentName) {
		// Each listener gets this service, a factory that names the processor component, and the
		// sub-step timeout from FileRepository.
		QueueListener listener = new QueueListenerImpl(this, queue, new TextMessageExecutorFactory(
                processorComponentName), 1, getFileRepository().getJMSSubStepTimeout());
		Thread worker = new Thread(listener, listenerName);
		worker.start();
		return listener;
	}

	@Override
	public void sendStandardMessage(Message message) throws SMClientJMSException {
		// Each send first looks up the queue through JMX and may create it; that failure is thrown
		// as SMClientJMSException, while a JMSException from sending is wrapped as
		// SMClientJMSSendingException.
		Queue queue = getStandardQueue();
		try {
			sendMessage(message, queue);
		} catch (JMSException e) {
			throw new SMClientJMSSendingException("Sending of standeard message failed", e);
		}
		
	}

	@Override
	public void sendPriorityMessage(Message message) throws SMClientJMSException {
		Queue queue = getPriorityQueue();
		try {
			sendMessage(message, queue);
		} catch (JMSException e) {
			throw new SMClientJMSSendingException("Sending of priority message failed", e);
		}
	}


	@Override
	public void sendResultMessage(Message message) throws SMClientJMSException {
		Queue queue = getResultQueue();
		try {
			sendMessage(message, queue);
		} catch (JMSException e) {
			throw new SMClientJMSSendingException("Sending of result message failed", e);
		}
	}

	private Queue getStandardQueue() throws SMClientJMSException {
		return getOrCreateQueue(getFileRepository().getJMSQueueNameStandard());
	}
	private Queue getPriorityQueue() throws SMClientJMSException {
		return getOrCreateQueue(getFileRepository().getJMSQueueNamePriority());
	}
	private Queue getResultQueue() throws SMClientJMSException {
		return getOrCreateQueue(getFileRepository().getJMSQueueNameResult());
	}

	/**
	 * A new session and producer are created per send and closed after it; the body is
	 * message.toString(), so Message implementations must serialise themselves there.
	 */
	private void sendMessage(Message message, Queue queue) throws JMSException {
		// Requires a connection from connect; while connection is null this throws
		// NullPointerException and not a JMSException.
		Session session = connection.createSession(false,
				Session.AUTO_ACKNOWLEDGE);
		try {
			MessageProducer producer = session
					.createProducer(queue);
			TextMessage textMessage = session.createTextMessage(message.toString());
			producer.send(textMessage);
		} finally {
			// Under JMS, closing the session also closes the producer made from it, so nothing is
			// left open after each send.
			session.close();
		}
	}
	private void connect() throws SMClientJMSConfigurationException {
		try {
			initialContext = getContext();
			ConnectionFactory connectionFactory = 
				    (ConnectionFactory)initialContext
				    .lookup("/ConnectionFactory");
			connection = connectionFactory.createConnection();
			// The listener holds this service, so JMS connection errors are handled against it.
			connection.setExceptionListener(new JMSExceptionListener(this));
		} catch (Exception e) {
			throw new SMClientJMSConfigurationException("Could not connect to JMS Server", e);
		}
	}
	
	Connection getConnection(){
		return connection;
	}

	@Destroy
	public void close() throws Exception {
		// Listeners are shut down first, then the JNDI context, then the connection; an exception
		// at any step skips the ones after it, and the fields are not cleared here.
		log.info("Disconnect from sM-Client Queue");
		if (standardQueueListener != null )
			standardQueueListener.shutdown();
		if (priorityQueueListener != null )
			priorityQueueListener.shutdown();
		if (resultQueueListener != null )
			resultQueueListener.shutdown();
		if (initialContext != null) {
			initialContext.close();	
		}
		if (connection != null) {
			connection.close();
		}
	}
	private InitialContext getContext() throws NamingException 
	 {
	  Properties props = new Properties();
	  // Uses the JNP naming client, with the provider URL read from FileRepository at each call.
	  props.put("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
	  props.put("java.naming.provider.url", getFileRepository().getJMSContextURL()); 
	  props.put("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
	  return new InitialContext(props); 
	 }

	private Queue getOrCreateQueue(String name) throws SMClientJMSException {
		// Stays false only when createQueue reports failure, which leads to the exception below.
		boolean created = false;
		ObjectName on;
		try{
			on = ObjectNameBuilder.DEFAULT.getJMSServerObjectName();
		JMXServiceURL serviceURL = new JMXServiceURL(getFileRepository().getJMSRMIURL());
		HashMap<String, String> env = new HashMap<String, String>();
		// The JMX connection looks up its RMI objects with the RMIContextFactory class as the JNDI
		// factory.
		env.put("java.naming.factory.initial", RMIContextFactory.class.getName());

		JMXConnector connector = null;
		MBeanServerConnection mbsc;
		// If the connect fails, the inner finally is never reached, so close runs only on a
		// connector that was opened.
		connector = JMXConnectorFactory.connect(serviceURL, env);
		try {
		mbsc = connector.getMBeanServerConnection();
		JMSServerControl serverControl = MBeanServerInvocationHandler
				.newProxyInstance(mbsc, on, JMSServerControl.class, false);
		String[] queueNames = serverControl.getQueueNames();
		if (!ArrayUtils.contains(queueNames, name)) {
			created = serverControl.createQueue(name);
			log.info("Created new queue with name {0}", name);
		} else {
			created = true;
		}
		} finally {
			// The JMX connector is closed whether or not the lookup succeeds.
			connector.close();
		}
		} catch (Exception e){
			throw new SMClientJMSException("Failed getting Queue " + name, e);
		}
		if(!created){
			throw new SMClientJMSException("Queue isn't created. Not sure why.");
		}
		// Returns a client-side Queue built from the name alone; the server-side queue was made
		// sure of above.
		return HornetQJMSClient.createQueue(name);
	}
	private FileRepository getFileRepository() {
		// Resolves the repository again on every call through ServicesUtil and stores the result
		// back in the field.
		return fileRepository = ServicesUtil.getComponent(fileRepository, "fileRepository");
	}
}
