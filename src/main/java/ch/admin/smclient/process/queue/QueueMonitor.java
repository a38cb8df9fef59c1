package ch.admin.smclient.process.queue;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;

import org.hornetq.api.core.management.ObjectNameBuilder;
import org.hornetq.api.jms.management.JMSQueueControl;
import org.hornetq.api.jms.management.JMSServerControl;
import org.hornetq.utils.json.JSONArray;
import org.hornetq.utils.json.JSONObject;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * The figures of every JMS queue of the messaging server (the working queues and the DLQ).
 */
@Name("queueMonitor")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class QueueMonitor {

    /**
     * A JSON array with one object per queue, sorted by name: name, messageCount (waiting and in
     * delivery), deliveringCount, scheduledCount, messagesAdded (since the server started) and
     * consumerCount.
     */
    public String collectStatsAsJson() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        JMSServerControl serverControl = MBeanServerInvocationHandler.newProxyInstance(server,
                ObjectNameBuilder.DEFAULT.getJMSServerObjectName(), JMSServerControl.class, false);
        String[] names = serverControl.getQueueNames();
        Arrays.sort(names);
        JSONArray stats = new JSONArray();
        for (String name : names) {
            JMSQueueControl queue = MBeanServerInvocationHandler.newProxyInstance(server,
                    ObjectNameBuilder.DEFAULT.getJMSQueueObjectName(name), JMSQueueControl.class, false);
            JSONObject queueStats = new JSONObject();
            queueStats.put("name", name);
            queueStats.put("messageCount", queue.getMessageCount());
            queueStats.put("deliveringCount", queue.getDeliveringCount());
            queueStats.put("scheduledCount", queue.getScheduledCount());
            queueStats.put("messagesAdded", queue.getMessagesAdded());
            queueStats.put("consumerCount", queue.getConsumerCount());
            stats.put(queueStats);
        }
        return stats.toString();
    }
}
