/*
 * jBPM action that moves either a recipient's receipt files or the message itself into the mailbox
 * folder named by the folder field. The recipient id comes from the recipientId process variable
 * and selects both the message and the receipt pair in ProcessState.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.service.postfach.MailboxFolder;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class MoveMessageAction extends AbstractBpmAction implements ActionHandler {

    /**
     * "receipt" moves the receipt pair; any other value, including null, moves the message.
     */
    String type;
    /**
     * Must match a MailboxFolder constant name exactly, or valueOf throws
     * IllegalArgumentException.
     */
    String folder;

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        init(executionContext);
        String recipientId = (String) executionContext.getVariable(RECIPIENT_ID_VAR);
        ProcessState state = getProcessState();
        Message message = state.getMessage(recipientId);

        MailboxFolder mailboxFolder = MailboxFolder.valueOf(folder);
        Domain domain = getDomain();
        
        // The literal is compared first, so a null type falls through to the message branch.
        if ("receipt".equals(type)) {
            getLog().debug("moving receipt to location {0}", mailboxFolder);

            Pair<File, File> sedexHeader = state.getProtocolReceipt(recipientId);
            File dest = getDirectoryRepository().getDirectoryLocation(getSedexId(), mailboxFolder.getLocationKey(), domain);
            getLog().debug("moving receipt {0} to location {1}", sedexHeader.getFirst(), dest);
            // The protocol file is moved as it is. The sedex file is first moved under a "tmp_"
            // name in the target folder and renamed only in the last step, so its final name
            // appears only after the whole move is done.
            FileUtils.moveFileToDirectory(sedexHeader.getFirst(), dest, false);
            File tmpName = new File(dest, "tmp_" + sedexHeader.getSecond().getName());
            FileUtils.moveFile(sedexHeader.getSecond(), tmpName);

            FileUtils.moveFile(tmpName, new File(dest, sedexHeader.getSecond().getName()));

        } else {

            getLog().debug("moving message {1} to location {0}", mailboxFolder, message.getMessageId());

            Pair<File, File> sedexHeader = state.getProtocolReceipt(recipientId);
            // Moves into any of the three failure folders also log a w-0500 warning.
            if (mailboxFolder.equals(MailboxFolder.FAILED) || mailboxFolder.equals(MailboxFolder.FAILED_TO_SEND)
                    || mailboxFolder.equals(MailboxFolder.FAILED_TO_TRANSMIT)) {
                getLog().warn("w-0500: moving message {1} to location {0}", mailboxFolder, message.getMessageId());
            }

            // With a protocol receipt present, the mailbox service also gets it and the envelope;
            // otherwise only the message is moved.
            if (sedexHeader != null && sedexHeader.getFirst() != null) {
                getMailboxService().moveMessage(message, mailboxFolder, sedexHeader.getFirst(), message.getEnvelope(),
                        Message.MessageState.MOVE_ACTION, domain);
            } else {
                getMailboxService().moveMessage(message, mailboxFolder, Message.MessageState.MOVE_ACTION, domain);
            }
        }

    }

    @Override
    public void init(ExecutionContext ctx) {
        // Sets the field directly, which has the same effect as setExecutionContext.
        executionContext = ctx;
    }
}
