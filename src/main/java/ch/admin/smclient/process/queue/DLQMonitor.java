package ch.admin.smclient.process.queue;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.MBeanServerInvocationHandler;

import org.hornetq.api.core.management.ObjectNameBuilder;
import org.hornetq.api.jms.management.JMSQueueControl;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;

/**
 * Looks into the dead-letter queue of the messaging server, where a JMS message lands after its
 * last failed delivery: lists its messages, requeues the first to the queue it came from or drops
 * it.
 */
@Name("dlqMonitor")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class DLQMonitor {

    public static final String DLQ_NAME = "DLQ";

    /**
     * The message property with the address a dead message was sent to, e.g. jms.queue.name
     */
    private static final String ORIGINAL_ADDRESS = "_HQ_ORIG_ADDRESS";
    private static final String QUEUE_ADDRESS_PREFIX = "jms.queue.";

    @Logger
    Log log;

    public String collectContentAsJson() throws Exception {
        return getDLQ().listMessagesAsJSON(null);
    }

    public boolean hasMessages() throws Exception {
        return getDLQ().getMessageCount() > 0;
    }

    public boolean requeueFirst() throws Exception {
        Map<String, Object> first = getFirst();
        if (first == null) {
            return false;
        }
        String messageId = (String) first.get("JMSMessageID");
        String queue = String.valueOf(first.get(ORIGINAL_ADDRESS)).substring(QUEUE_ADDRESS_PREFIX.length());
        log.info("Requeue message {0} from the DLQ to {1}", messageId, queue);
        return getDLQ().moveMessage(messageId, queue);
    }

    public boolean dropFirst() throws Exception {
        Map<String, Object> first = getFirst();
        if (first == null) {
            return false;
        }
        String messageId = (String) first.get("JMSMessageID");
        log.info("Drop message {0} from the DLQ", messageId);
        return getDLQ().removeMessage(messageId);
    }

    private Map<String, Object> getFirst() throws Exception {
        Map<String, Object>[] messages = getDLQ().listMessages(null);
        return messages.length == 0 ? null : messages[0];
    }

    private JMSQueueControl getDLQ() throws Exception {
        return MBeanServerInvocationHandler.newProxyInstance(ManagementFactory.getPlatformMBeanServer(),
                ObjectNameBuilder.DEFAULT.getJMSQueueObjectName(DLQ_NAME), JMSQueueControl.class, false);
    }
}
