/*
 * Runs as a jBPM action that builds the envelope file for the current recipient's message and
 * attaches it to the Message without queueing it for sending. The envelope content comes from the
 * message's parsed document. If that document is missing, the message file is parsed again with
 * the MessageProducer chosen by the process definition name. The envelope parameters are the
 * current date and the message's own id.
 */
package ch.admin.smclient.bpm.ech58v4;

import ch.admin.smclient.bpm.AbstractBpmAction;
import ch.admin.smclient.bpm.ProcessState;
import ch.admin.smclient.bpm.util.JBPMHelper;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageParserFactory;
import ch.admin.smclient.service.MessageProducer;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Pack the current message into the sedex format. This action will not add messages to the sending queue.
 *
 */
public class PackIntoSedexFormatAction extends AbstractBpmAction implements ActionHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void execute(ExecutionContext context) throws Exception {
        init(context);
        String recipientId = (String) context.getVariable("recipientId");
        ProcessState state = getProcessState();
        Message message = state.getMessage(recipientId);
        // The producer is looked up by the process definition name, so each process type parses
        // with its own producer.
        MessageProducer messageProducer = MessageParserFactory.getInstance(context.getProcessDefinition().getName());

        File messageLocation = message.getMessageLocation();
        getLog().debug("packing message {0} into sedex format", messageLocation);
        // The envelope path is derived from the message file's location.
        File envlFile = MessageHandler.createEnvelopeFileLocation(messageLocation);

        Document parsedMessage = getParsedMessage(message, messageProducer);

        Map<String, Object> envelopeParams = getEnvelopeParams(message);
        JBPMHelper.getMessageHandler().createEnvelopeFile(envlFile, parsedMessage, envelopeParams);

        // Set only after createEnvelopeFile returns, so a failure leaves the message without an
        // envelope.
        message.setEnvelope(envlFile);
    }

    // TODO find better solution. Maybe put parsed document on state
    static Document getParsedMessage(Message message, MessageProducer messageProducer) throws IOException {
        // Package-visible so SendBackInvalidMessages can reuse it; this overload always accepts an
        // already parsed document.
        return getParsedMessage(message, messageProducer, false);
    }

    private Map<String, Object> getEnvelopeParams(Message message) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("messageDate", new Date());
        result.put("messageId", message.getMessageId());
        return result;
    }

    @Override
    public void init(ExecutionContext ctx) {
        executionContext = ctx;
    }

    /**
     * With forceParsing true, the cached document is ignored; re-parsing keeps only the first
     * message of the returned map, and an empty map throws NoSuchElementException.
     */
    static Document getParsedMessage(Message message, MessageProducer messageProducer, boolean forceParsing) throws IOException {
        Document result = message.getParsedDocument();
        if (result == null || forceParsing) {
            // parse the message file again
            Message firstMessage = messageProducer.parseMessageToSend(message.getMessageLocation()).values().iterator().next();
            result = firstMessage.getParsedDocument();
        }
        return result;
    }

}
