/*
 * Runs one received JMS text message inside a Seam user transaction: it parses the text into a
 * StringMessage, looks up the Seam component named by its executor field, and runs it. On success
 * it commits and then acknowledges the message. On any failure it rolls back, and it acknowledges
 * only when the current ExecutorThread reports that it should stop. setMessageReceived must be
 * called before execute; the message is kept in a volatile field.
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
import org.jboss.seam.transaction.Transaction;
import org.jboss.seam.transaction.UserTransaction;

@Name("TransactionalTextMessageProcessor")
public class TransactionalTextMessageProcessor extends AbstractTextMessageProcessor {

    private final Log log = Logging.getLog(TransactionalTextMessageProcessor.class);

    /**
     * The MessageReceived
     */
    private volatile TextMessage messageReceived;

    /*
     * (non-Javadoc)
     * 
     * @see
     * ch.admin.smclient.jms.impl.TextMessageProcessor#setMessageReceived(javax
     * .jms .TextMessage)
     */
    @Override
    public void setMessageReceived(TextMessage messageReceived) {
        this.messageReceived = messageReceived;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.admin.smclient.jms.impl.TextMessageProcessor#execute(ch.admin.smclient.service.jms.JMSTimer)
     */
    @Override
    public void execute(final JMSTimer timer) {
        UserTransaction transaction = Transaction.instance();
        StringMessage message = null;
        try {
            // An active or rollback-marked transaction is joined rather than begun again.
            if (!transaction.isActiveOrMarkedRollback()) {
                transaction.begin();
            }
            // Unless the text splits into exactly six semicolon-separated parts, this throws
            // before message is assigned, so the error log reports the id as "Unknown".
            message = new StringMessage(messageReceived.getText());
            AbstractStringMessageExecutor executor = (AbstractStringMessageExecutor) Component.getInstance(message.getExecutorName());
            executor.execute(message);
            // The commit comes before the acknowledge, so a failed commit leaves the JMS message
            // unacknowledged.
            transaction.commit();
            messageReceived.acknowledge();
        } catch (Throwable e) {
            // This cast assumes execute runs on an ExecutorThread; shouldStop decides whether a
            // failed message is still acknowledged.
            ExecutorThread myThread = (ExecutorThread) Thread.currentThread();
            String id = message != null ? message.getId() : "Unknown";
            if ( myThread.shouldStop()) {
                // we should acknowledge here such that the service can stop
                try {
                    messageReceived.acknowledge();
                } catch (JMSException e1) {
                    log
                            .warn(
                                    "w-0505 | Worker Thread has been stop but JMS Message {0} could not be acknowledged. JMS remains in the queue but process will be marked as invalid.",
                                    e1, id);
                }
            }
            log
                    .error(
                            "e-0503 | Could not process JMS Message for process instance id: {0}. Will rollback process and JMS Message again after sM-Client restart.",
                            e, id);
            if (transaction != null)
            {
                try {
                    // A failure during rollback is logged and not rethrown.
                    transaction.rollback();
                } catch (Exception e1) {
                    log.error("Could not rollback transaction", e1);
                }
            }
        }
    }
}
