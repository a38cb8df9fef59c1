/*
 * Copies the current recipient's message into the mailbox folder named by the folder field, within
 * the current domain.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.postfach.MailboxFolder;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class CopyMessageAction extends AbstractBpmAction implements ActionHandler {

    /**
     * Must be the exact name of a MailboxFolder constant. Enum valueOf throws
     * IllegalArgumentException for any other string and NullPointerException when the field is
     * unset.
     */
    private String folder;

    public void execute(ExecutionContext executionContext) throws Exception {
        init(executionContext);
        String recipientId = (String)executionContext.getVariable("recipientId");
        getLog().debug("copying message to location {0}",folder);
        ProcessState processState = getProcessState();
        Message message = processState.getMessage(recipientId);
        getMailboxService().copyMessage(message, MailboxFolder.valueOf(folder), getDomain());
    }

    @Override
    public void init(ExecutionContext ctx) {
        executionContext = ctx;
    }
}
