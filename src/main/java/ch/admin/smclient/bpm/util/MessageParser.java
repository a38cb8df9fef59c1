/*
 * Replaces a message with a freshly parsed one when the running process is the receive process of
 * the eCH-0058 v4 or eSchKG domain. The new message is parsed from the stored message file, then
 * given the mandant, message id, database id and (if not empty) action of the old one. For every
 * other process, or when parsing raises IOException, the message passed in is returned unchanged.
 */
package ch.admin.smclient.bpm.util;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.DomainParameters;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Messages need sometimes to be reparsed before they can be used
 */
public class MessageParser {

    private static final Log log = Logging.getLog(MessageParser.class);

    @SuppressWarnings("unchecked")
    public static Message parseMessage(Message message, ExecutionContext executionContext) {
        // These values are captured before message may be reassigned, because the parsed
        // replacement does not carry them.
        String processName = executionContext.getProcessDefinition().getName();
        Mandant mandant = message.getMandant();
        String messageId = message.getMessageId();
        Long id = message.getId();
        String action = message.getAction();

        if (needReparse(processName)) {
            try {
                // we need to reparse it
                message = JBPMHelper.getMessageHandler().parseMessageToSend(message.getMessageLocation(), processName).values().iterator().next();
                message.setMandant(mandant);
                message.setMessageId(messageId);
                message.setId(id);

                if (StringUtils.isNotEmpty(action)) { // prevent from null/empty string action
                    message.setAction(action);
                }

            } catch (IOException e) {
                log.debug("Unable to parse the message in triage. Envelope will be used (cause: {0})", e.getMessage());
            }
        }

        return message;
    }

    public static boolean needReparse(String processName) {

        // The list of process names is rebuilt on every call and matched with equals. A process
        // name that equals neither receive name is not reparsed.
        String[] processToReparse = { DomainParameters.ECH0058V4.getReceiveProcessName(), DomainParameters.ESCHKG.getReceiveProcessName() };

        return Arrays.asList(processToReparse).contains(processName);
    }
}
