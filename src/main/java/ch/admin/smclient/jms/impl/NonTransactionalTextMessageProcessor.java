/*
 * Rebuilds a StringMessage from the received text, gets the executor component named in it from
 * Seam, runs it and then acknowledges the message. On any Throwable it acknowledges only if the
 * ExecutorThread was told to stop, and it always logs the failure. setMessageReceived must be
 * called before execute.
 */
package ch.admin.smclient.jms.impl;

import ch.admin.smclient.jms.executor.AbstractStringMessageExecutor;
import ch.admin.smclient.service.jms.ExecutorThread;
import ch.admin.smclient.service.jms.JMSTimer;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.jboss.seam.Component;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

@Name("NonTransactionalTextMessageProcessor")
public class NonTransactionalTextMessageProcessor extends AbstractTextMessageProcessor {

    private final Log log = Logging.getLog(NonTransactionalTextMessageProcessor.class);

    /**
     * Volatile, so a message set by one thread is visible to the thread that runs execute.
     */
    private volatile TextMessage messageReceived;

    @Override
    public void setMessageReceived(TextMessage messageReceived) {
        this.messageReceived = messageReceived;
    }

    @Override
    public void execute(JMSTimer timer) {
        StringMessage message = null;
        try {
            message = new StringMessage(messageReceived.getText());
            AbstractStringMessageExecutor executor = (AbstractStringMessageExecutor) Component.getInstance(message
                    .getExecutorName());
            executor.execute(message);
            // Reached only when the executor returns normally; any failure leaves the message
            // unacknowledged unless the thread is stopping.
            messageReceived.acknowledge();
        } catch (Throwable e) {
            ExecutorThread myThread = (ExecutorThread) Thread.currentThread();
            // "Unknown" covers a failure that happens before the text is parsed.
            String id = message != null ? message.getId() : "Unknown";

            if (myThread.shouldStop()) {
                // The worker thread has timed out, but we still acknowledge the
                // JMS Message because we can't process it
                try {
                    messageReceived.acknowledge();
                } catch (JMSException e1) {
                    log.warn("w-0505 | Worker Thread has been stop but JMS Message {0} could not be acknowledged. JMS remains in the queue but process will be marked as invalid." , e1, id);
                }
            }
            log.error("e-0503 | Could not process JMS Message for process instance id: {0}. Will rollback process and JMS Message again after sM-Client restart.", e, id);
        }
    }

}
