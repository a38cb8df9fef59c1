/*
 * Finds messages whose processing stalled and starts them again. detectStuckMessages takes
 * candidates from StuckMessageService, pairs each with its process mapping, and filters them by
 * size and last-change time; messages in a PDF state get a separate jbpm-timeout cutoff. A message
 * that passes is checked with FileProcessingStatsService, and if no attempt is left it is moved to
 * the failed folder. Otherwise a PDF-state message gets a regenerate transition sent over JMS to
 * each token in the PDF node, while any other message is rolled back to the outbox or adapter
 * inbox and its message and process are removed. Seam can run the pass on a Quartz schedule.
 */
package ch.admin.smclient.rollback;

import ch.admin.smclient.jms.JMSService;
import ch.admin.smclient.jms.SMClientJMSException;
import ch.admin.smclient.jms.impl.StringMessage;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.ProcessMapping;
import ch.admin.smclient.model.retry.FileProcessingStats;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.ProcessMappingRepository;
import ch.admin.smclient.service.retry.FileProcessingStatsService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalDuration;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.log.Log;
import org.jbpm.JbpmContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

@AutoCreate
@Name("stuckMessagesDetector")
public class StuckMessagesDetector {

    /*
     *  Half hour in ms for allowing some gap between timeout trigger and actual stuck message get reprocessed
     */
    private static final int HALF_HOUR_MS = 1800000;

    /*
     *  The PDF node of the processes, the node whose tokens are sent the regeneration
     */
    private static final String PDF_NODE = "send event pdf generation";

	@Logger
    private Log log;

    @In
    private ProcessMappingRepository processMappingRepository;

    @In
    private DomainRepository domainRepository;

    @In
    private QuartzTriggerHandle timer;

    @In
    private FileProcessingStatsService fileProcessingStatsService;

    @In
    private FileRepository fileRepository;

    @In
    private DirectoryRepository directoryRepository;

    @In
    private MessageRollback messageRollback;

    @In
    private StuckMessageService stuckMessageService;

    @In
    private JbpmContext jbpmContext;

    @In("ch.admin.smclient.jms.impl.HornetQServiceImpl")
    private JMSService jmsService;

	@Asynchronous
    public QuartzTriggerHandle scheduleStuckMessageDetection(@Expiration Date start, @IntervalDuration Long interval) {
      log.info("Scheduled execution. Starting stuck messages detection.");
      detectStuckMessages();
      return timer;
    }

    public void detectStuckMessages() {

        Collection<Message> potentiallyStuckMessages = stuckMessageService.findPotentiallyStuckMessages();
        // Only messages that have a process mapping end up in this map, so candidates without one
        // are skipped.
        Map<Message, ProcessMapping> mappings = collectProcessMappingsFor(potentiallyStuckMessages);

        for (Map.Entry<Message, ProcessMapping> entry : mappings.entrySet()) {

            Message message = entry.getKey();
            ProcessMapping processMapping = entry.getValue();
            try {
                /*
                 * Message that was stuck at PDF action should be handled different, because there might be quartz
                 * job for it in queue, thus sending it again might result to message being processed twice.
                 *
                 */
                if (wasStuckInPdfState(message) && !lastUpdateBefore(message, calculatePdfTimeout(message))) {
                    log.debug("Message [{0}] was stuck in PDF, but jbpm timeout was not yet triggered, skipping it till next check", message);
                    continue;
                }

                // Small messages need no age check; a big one must have last changed before the
                // configured offset.
                if (isSmallMessage(message) || lastUpdateBefore(message, calculateTimeOffset())) {
                    // This call has side effects: it records the attempt or moves the message to
                    // the failed folder.
                    if (shouldBeProcessedAgain(message, processMapping)) {
                        log.info("Detected stuck message [{0}]. Last updated {1}. Triggering processing again.", message, message.getLastChange());

                        if (wasStuckInPdfState(message)) {
                            log.info("Message [{0}] was stuck during PDF processing. Triggering PDF generation step once more.", message);
                            sendMessageToRegenerate(message, processMapping);
                        } else {
                            processMessageAgain(message, processMapping);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including an unreadable message file, skips only this message; the
                // loop carries on with the rest.
                log.error("Failed to reprocess {0}. Continue with remaining messages.", e, message);
            }
        }
    }

    private boolean wasStuckInPdfState(Message message) {
        int currentState = message.getCurrentState();
        // Both the awaiting and the generated state count as the PDF stage.
        return (Message.MessageState.AWAIT_PDF_GENERATION.getCode() == currentState
                || Message.MessageState.PDF_GENERATED.getCode() == currentState);
    }

    /*
     *  Sends [regenerate due to shutdown] transition to PDF node
     *
     *  Since shutdown might be during the jbpm timeout already exists, thus this will trigger second PDF generation
     */
    private void sendMessageToRegenerate(Message message, ProcessMapping processMapping) throws SMClientJMSException {
        // Goes to each token that waits in the PDF node, so the step is started again instead of
        // rolling the whole message back: the root token of a receive process, a recipient's
        // child token (foreach.<recipient>) of a send process.
        ProcessInstance instance = jbpmContext.getProcessInstance(processMapping.getProcessId());
        // Each matching token gets its own JMS message, so a send process with three recipients
        // waiting in the PDF node yields three messages.
        for (Token token : (List<Token>) instance.findAllTokens()) {
            if (PDF_NODE.equals(token.getNode().getName())) {
                // The process instance id goes in as id and the message id as type; the token
                // path, the transition name and PDF_NODE as expected node travel with it.
                StringMessage response = prepareJMSMessage(processMapping.getProcessId(), message.getMessageId(), token.getFullName(), "ResultExecutor", "regenerate due to shutdown", PDF_NODE);
                jmsService.sendResultMessage(response);
            }
        }
    }

    private StringMessage prepareJMSMessage(Long processInstanceId, String messageId, String tokenPath, String executor,
            String transition, String expectedNodeName) {
        StringMessage response = new StringMessage();
        response.setId(String.valueOf(processInstanceId));
        response.setType(messageId);
        response.setTokenPath(tokenPath);
        response.setTransition(transition);
        response.setExecutorName(executor);
        response.setExpectedNodeName(expectedNodeName);
        return response;
    }

    private void processMessageAgain(Message message, ProcessMapping processMapping) throws Exception {
        String processName = processMapping.getProcessName();
        String sedexId = message.getMandant().getSedexId();

        // The domain parameters are derived from the process name, and the domain is looked up by
        // their name.
        DomainParameters domainParameters = DomainParameters.valueOfProcessName(processName);
        Domain domain = domainRepository.findByName(domainParameters.getName());

        // Sending messages go back to the outbox and received ones to the adapter inbox; in both
        // cases the files are moved before the message and process are removed.
        if (messageRollback.isSendingProcess(processName)) {
            log.info("Message {0} is in the sending process. Moving back to outbox and removing the message.", message);
            messageRollback.moveToOutbox(message, sedexId, processName, domain);
        } else {
            log.info("Message {0} is in the receiving process. Moving back to adapter inbox and recreating the envelope.", message);
            messageRollback.moveToAdapterInbox(message, sedexId, processName, domain);
            // recreate the envelope for domains that use one
            if (domainParameters.hasEnvelope()) {
                messageRollback.recreateEnvelope(message, processName);
            }
        }
        // Runs last for both directions, after the files have been moved back.
        messageRollback.removeMessageAndProcess(message, processMapping);
    }

    /**
     * Checks if message should be processed again; marks it as processed when retrying, otherwise moves it to the failed folder.
     */
    private boolean shouldBeProcessedAgain(Message message, ProcessMapping processMapping) throws Exception {
        File messageLocation = message.getMessageLocation();
        FileProcessingStats.ProcessType type = determineProcessType(processMapping);

        log.debug("Determining if [{0}] should be reprocessed", message);
        // The same file location and process type are passed to both the check and the mark.
        boolean retryProcessing = fileProcessingStatsService.checkIfFileCanBeProcessedAgain(messageLocation, type);
        if (retryProcessing) {
            log.debug("Retrying processing of [{0}]",  message);
            fileProcessingStatsService.markProcessed(messageLocation, type);
        } else {
            // Logs the configured maximum read from the file repository.
            log.error("Move message that has been tried {0} times to failed folder.", fileRepository.getMaxRetries());
            messageRollback.moveOverTriedMessageToFailed(message, messageLocation, type, processMapping);
        }
        return retryProcessing;
    }

    private FileProcessingStats.ProcessType determineProcessType(ProcessMapping processMapping) {
        // Any process that isSendingProcess does not report as sending counts as RECEIVE.
        return messageRollback.isSendingProcess(processMapping.getProcessName()) ? FileProcessingStats.ProcessType.SEND : FileProcessingStats.ProcessType.RECEIVE;
    }

    private Date calculateTimeOffset() {
        // Read as minutes and subtracted from now: 90 gives a cutoff 90 minutes in the past.
        int hoursOffsetInMinutes = fileRepository.getLastUpdateOffsetForBigMessages();
        Calendar instance = Calendar.getInstance();
        instance.add(Calendar.MINUTE, -1 * hoursOffsetInMinutes);
        return instance.getTime();
    }

    private Date calculatePdfTimeout(Message message) {
        Calendar pdfGenerationTimeout = directoryRepository.getPdfGenerationTimeout(message.getMandant().getSedexId());
        Calendar instance = Calendar.getInstance();
        // Milliseconds from now until the configured PDF timeout, narrowed to int; the cutoff then
        // lies that far plus HALF_HOUR_MS before now.
        int timeOffsetInMs = Long.valueOf(pdfGenerationTimeout.getTimeInMillis() - instance.getTimeInMillis()).intValue();
        instance.add(Calendar.MILLISECOND, -1 * (timeOffsetInMs + HALF_HOUR_MS));
        return instance.getTime();
    }

    private Map<Message, ProcessMapping> collectProcessMappingsFor(Collection<Message> messages) {
        Map<Message, ProcessMapping> mapping = new HashMap<Message, ProcessMapping>();
        Map<String, Message> messagesByIds = extractMessageIdentifiers(messages);
        // One repository query covers all candidate ids.
        List<ProcessMapping> processMappings = processMappingRepository.findByMessageIds(new ArrayList<String>(messagesByIds.keySet()));
        for (ProcessMapping processMapping : processMappings) {
            Message message = messagesByIds.get(processMapping.getMessageIdentifier().getMessageId());
            log.debug("Mapping {0} to {1}.", message, processMapping);
            // If several mappings share a message id, the last one returned is kept.
            mapping.put(message, processMapping);
        }
        return mapping;
    }

    private Map<String, Message> extractMessageIdentifiers(Collection<Message> messages) {
        Map<String, Message> messagesByIds = new HashMap<String, Message>(messages.size());
        for (Message message : messages) {
            // If two messages share a message id, the later one replaces the earlier.
            messagesByIds.put(message.getMessageId(), message);
        }
        return messagesByIds;
    }

    private boolean lastUpdateBefore(Message message, Date timeOffset) {
        // Strictly before: a last change equal to the cutoff does not count.
        boolean lastUpdateBefore = message.getLastChange().before(timeOffset);
        log.debug("Message '{0}' was updated at '{1}' last time. Considering {2} as offset is {3}.", message, message.getLastChange(), timeOffset, (lastUpdateBefore ? "should be processed again" : "should not yet be processed again."));
        return lastUpdateBefore;
    }

    private boolean isSmallMessage(Message m) {
        long messageSize = calculateMessageSize(m);
        // Inclusive bound: a file exactly at the maximum size counts as small.
        boolean isSmall = messageSize <= fileRepository.getMaxSmallMessageSize();

        if (isSmall) {
            log.debug("Message {0} is considered as small having size of {1}.", m, messageSize);
        } else {
            log.debug("Message {0} is considered as big having size of {1}.", m, messageSize);
        }
        return isSmall;
    }

    private long calculateMessageSize(Message message) {
        RandomAccessFile file = null;
        try {
            // Opened read-only just to read the length; an IOException becomes a RuntimeException,
            // which detectStuckMessages catches per message.
            file = new RandomAccessFile(message.getMessageLocation(), "r");
            return file.length();
        } catch (IOException e) {
            throw new RuntimeException("Unable to calculate message size " + message, e);
        } finally {
            if (file != null) {
                try {
                    // A close failure also surfaces as a RuntimeException; thrown from finally, it
                    // replaces the size that would have been returned.
                    file.close();
                } catch (IOException e) {
                    throw new RuntimeException("Unable to close file while obtaining message size.", e);
                }
            }
        }
    }

}
