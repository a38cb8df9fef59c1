/*
 * Runs as a jBPM action that returns invalid messages to their sender as delivery notices. With
 * ENTIRE, the whole message file is returned; with PARTIAL, each subfolder of the invalid folder
 * beside the message file is zipped and returned separately. Every item gets a new envelope built
 * from the original message's parsed document. The envelope names this client's sedex id as
 * sender, the original sender as the sole recipient, a fresh message id, the original id as
 * reference and action 8. A new Message wrapping each item is then copied into the domain's
 * ADAPTER_OUTBOX folder.
 */
package ch.admin.smclient.bpm.ech58v4;

import ch.admin.smclient.bpm.AbstractBpmAction;
import ch.admin.smclient.bpm.ProcessState;
import ch.admin.smclient.bpm.util.JBPMHelper;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageParserFactory;
import ch.admin.smclient.service.MessageProducer;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.util.IdGenerator;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.dom4j.Document;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Send back the invalid message as a delivery notice. The sendBackType indicates how the message was packed. PARTIAL indicates that there
 * is only a folder with the invalid messages. Entire indicates that the entrie message file should be send back as a receipt.
 *
 */
public class SendBackInvalidMessages extends AbstractBpmAction implements ActionHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void execute(ExecutionContext context) throws Exception {
        // Logged before init, so only the configured type is available at this point.
        getLog().debug("execute {0} of type {1}", this.getClass().getSimpleName(), sendBackType);
        init(context);
        ProcessState state = getProcessState();

        String recipientId = (String) context.getVariable("recipientId");

        // valueOf throws for a null or unknown sendBackType before any file work begins.
        SendBack sendingType = SendBack.valueOf(sendBackType);
        Message message = state.getMessage(recipientId);
        MessageProducer messageProducer = MessageParserFactory.getInstance(context.getProcessDefinition().getName());

        File messageLocation = message.getMessageLocation();
        Collection<File> invalidMessageLocations = getInvalidMessageLocation(messageLocation, sendingType);
        for (File invalidMessageLocation : invalidMessageLocations) {
            getLog().debug("packing message {0} into sedex format", invalidMessageLocation);
            // Folders are zipped first, and the envelope path is then derived from the resulting
            // zip file.
            if (invalidMessageLocation.isDirectory()) {
                invalidMessageLocation = ZipTool.zipDirectory(invalidMessageLocation);
            }
            File envlFile = MessageHandler.createEnvelopeFileLocation(invalidMessageLocation);

            // The envelope body is always the original message's parsed document, whichever part
            // is being returned.
            Document parsedMessage = PackIntoSedexFormatAction.getParsedMessage(message, messageProducer);
            Map<String, Object> envlParams = prepareEnvelope(message);
            JBPMHelper.getMessageHandler().createEnvelopeFile(envlFile, parsedMessage, envlParams);

            Message backMessage = new Message(invalidMessageLocation);
            backMessage.setMandant(message.getMandant());
            backMessage.setEnvelope(envlFile);
            backMessage.setParsedDocument(parsedMessage);
            // The reference id ties each returned notice back to the original message.
            backMessage.setReferenceMessageId(message.getMessageId());
            Domain dom = getDomain();
            getMailboxService().copyMessage(backMessage, MailboxFolder.ADAPTER_OUTBOX, dom);
        }
    }

    private Map<String, Object> prepareEnvelope(Message message) throws IOException {
        Map<String, Object> result = new HashMap<String, Object>();
        // from, to, date, action
        String sender = message.getSenderId();
        // The single recipient is the original sender, which reverses the direction of the
        // exchange.
        List<String> recipients = new ArrayList<String>(1);
        String sedexId = getSedexId();
        result.put("senderId", sedexId);
        recipients.add(sender);
        result.put("recipientIds", recipients);
        result.put("messageDate", new Date());
        result.put("referenceMessageId", message.getMessageId());
        result.put("messageId", IdGenerator.generateId());
        // Stored as an Integer, not a String, in the envelope parameters.
        result.put("action", 8);
        return result;
    }

    private Collection<File> getInvalidMessageLocation(File messageLocation, SendBack sendingType) {
        switch (sendingType) {
        case ENTIRE: {
            ArrayList<File> list = new ArrayList<File>(1);
            list.add(messageLocation);
            return list;
        }
        case PARTIAL: {
            // The invalid folder is looked up as a sibling of the message file, and only its
            // subdirectories are returned; loose files in it are ignored.
            File result = new File(messageLocation.getParentFile(), RemoveInvalidMessagesAction.INVALID_FOLDER);
            File[] files = result.listFiles((FileFilter) FileFilterUtils.directoryFileFilter());
            return Arrays.asList(files);
        }
        default:
            throw new IllegalArgumentException(sendingType + " is not a valid type. Values are: " + SendBack.values());
        }
    }

    /**
     * Must hold the name of a SendBack constant, PARTIAL or ENTIRE, because execute resolves it
     * with valueOf.
     */
    private String sendBackType;

    @Override
    public void init(ExecutionContext ctx) {
        executionContext = ctx;
    }

    enum SendBack {
        PARTIAL, ENTIRE
    }
}
