/*
 * jBPM action handler that turns a process event into a JMS text message for a configured
 * executor. On execute it binds the context, checks that JMS is connected, and builds a
 * StringMessage with the process instance id, token path, executor name and type. It sends that
 * message on the priority or standard queue, depending on the file count and XML size of the
 * message. After the send, the message is persisted in the audit trail as JMS_SENT and written
 * back to the process. Failures are logged with the message id where it can be read and are not
 * rethrown, so the jBPM engine continues.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.bpm.util.JBPMHelper;
import ch.admin.smclient.jms.JMSService;
import ch.admin.smclient.jms.LocalJMSTextMessage;
import ch.admin.smclient.jms.SMClientJMSException;
import ch.admin.smclient.jms.impl.StringMessage;
import ch.admin.smclient.jms.impl.TextMessageExecutorFactory;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.audit.AuditTrail;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;

import javax.jms.JMSException;

import org.jboss.seam.annotations.Name;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

@Name("EventToJMSListener")
public class EventToJMSListener extends AbstractBpmAction implements ActionHandler {

    private static final long serialVersionUID = 1L;
    private static Log log = Logging.getLog(EventToJMSListener.class);
    protected String type;
    protected String executorName;
    /**
     * Kept as a string and parsed with Boolean.parseBoolean, so any value other than "true" (case
     * ignored) counts as false in the limit lookups.
     */
    protected String pdfGeneration = "false";
    /**
     * Static fields filled through ServicesUtil.getComponent in init and isPriority and shared by
     * all instances.
     */
    private static JMSService jmsService;
    private static DirectoryRepository directoryRepository;

    /**
     * Catches Throwable so that no error from the lookup, the send or the audit step reaches the
     * engine. An SMClientJMSException is logged with the message id, and anything else goes
     * through handleException.
     */
    @Override
    public void execute(final ExecutionContext context) {
        init(context);
        final long processInstanceId = context.getProcessInstance().getId();
        try {
            if (jmsService.isConnected()) {
                try {
                    executeJMS(processInstanceId, context.getToken().getFullName(), context.getProcessDefinition().getName());
                } catch (SMClientJMSException e) {
                    log.error("e-0501 | Sending JMS message failed", e);
                    String messageId = getMessageId(processInstanceId);

                    log.error("e-0502 | Could not process event for message {0} ", e, messageId);
                }

            } else {
                // When JMS is not connected nothing is sent; only a warning is logged.
                log.warn("JMS not connected. please restart sM-Client Queue then sM-Client core.");
            }
        } catch (Throwable t) {
            handleException(context, processInstanceId, t);
        }
    }

    /**
     * Reached for any Throwable other than SMClientJMSException, including one thrown by the audit
     * step after a successful send.
     */
    private void handleException(final ExecutionContext context, long processInstanceId, Throwable t) {
        String messageId = getMessageId(processInstanceId);

        log.error("Message {0} has been sent with JMS and will proceed normal, but something afterwards went wrong", t,
                messageId);
    }

    /**
     * Falls back to "Unknown" if the message cannot be read, so logging the failure never throws
     * itself.
     */
    private String getMessageId(long processInstanceId) {
        String messageId = "Unknown";
        try {
            messageId = JBPMHelper.getMessage(executionContext).getMessageId();
        } catch (Throwable e) {
            log.error("Could not get messageId of process instance {0}", e, processInstanceId);
        }
        return messageId;
    }

    /**
     * Order matters here. Priority is computed from the message file before sending, and the audit
     * entry is written only after the send call returns, so a send that throws leaves no JMS_SENT
     * record.
     */
    private void executeJMS(long processInstanceId, String tokenPath, String processName) throws IOException, SMClientJMSException {

        StringMessage stringMessage = new StringMessage();
        stringMessage.setId(String.valueOf(processInstanceId));
        stringMessage.setTokenPath(tokenPath);
        stringMessage.setExecutorName(executorName);
        stringMessage.setType(type);

        File messageLocation = JBPMHelper.getMessage(executionContext).getMessageLocation();
        boolean priority;
        try {
            priority = isPriority(messageLocation, processName);
        } catch (Exception e) {
            log.warn("Could not determine priority for process instance id: {0}, sending standard event", e,
                    processInstanceId);
            priority = false;
        }
        if (priority) {
            log.debug(
                    "Sending priority event to executor: {0} for process instance id: {1}",
                    executorName, processInstanceId);
            jmsService.sendPriorityMessage(stringMessage);
        } else {
            log.debug(
                    "Sending standard event to executor: {0} for process instance id: {1}",
                    executorName, processInstanceId);
            jmsService.sendStandardMessage(stringMessage);
        }

        // Re-reads the message and stores the copy returned by AuditTrail back into the process.
        Message message = JBPMHelper.getMessage(executionContext);
        message = AuditTrail.persistMessage(message, Message.MessageState.JMS_SENT, StatusCode.NO_ERROR.getMessage(),
                executionContext);
        JBPMHelper.setMessage(executionContext, message);

    }

    /**
     * Returns priority only when the zip stays within both limits from the directory settings for
     * this sedex id, pdf flag and domain. For example, with maxNumMsg 10, an archive that ZipTool
     * reports as holding more than 10 files goes standard. Otherwise an XML part larger than
     * maxSize also goes standard.
     */
    private boolean isPriority(File messageLocation, String processName) throws IOException {
        directoryRepository = ServicesUtil.getComponent(directoryRepository, "directoryRepository");
        DomainParameters domainParameters = DomainParameters.valueOfProcessName(processName);
        Domain domain = getDomainRepository().findByName(domainParameters.getName());

        int maxNumMsg = directoryRepository.getMaxNumMsg(getSedexId(), Boolean.parseBoolean(pdfGeneration), domain);

        int maxSize = directoryRepository.getMaxSize(getSedexId(), Boolean.parseBoolean(pdfGeneration), domain);

        if (ZipTool.hasMoreFileThan(maxNumMsg, messageLocation)) {
            return false;
        }

        if (ZipTool.isXMLMessageSizeBiggerThan(maxSize, messageLocation)) {
            return false;
        }
        return true;
    }

    private void executeLocal(final long processInstanceId, final String transition) {

        log.info("JMS is not working. Send message directly");

        Runnable waitingRunable = new Runnable() {

            @Override
            public void run() {

                try {
                    Thread.sleep(10000);

                } catch (InterruptedException e) {
                    log.info("Waiting interrupted", e);
                }

                TextMessageExecutorFactory factory = new TextMessageExecutorFactory(
                        "TransactionalTextMessageProcessor");

                LocalJMSTextMessage message = new LocalJMSTextMessage();

                try {
                    StringMessage stringMessage = new StringMessage();
                    stringMessage.setId(String.valueOf(processInstanceId));
                    stringMessage.setExecutorName("ResultExecutor");
                    stringMessage.setTransition(transition);
                    stringMessage.setExpectedNodeName("all");

                    message.setText(
                            stringMessage.toString());
                } catch (JMSException e) {
                    log.error("not happening", e);
                }

                Lifecycle.beginCall();

                log.info("Executing direct message now");
                Runnable runnable = factory.createMessageExecutor(message);
                runnable.run();
                Lifecycle.endCall();
            }
        };
        Thread myThread = new Thread(waitingRunable);
        myThread.start();

    }

    @Override
    public void init(ExecutionContext ctx) {
        setExecutionContext(ctx);
        jmsService = ServicesUtil.getComponent(jmsService, "ch.admin.smclient.jms.impl.HornetQServiceImpl");
    }

}
