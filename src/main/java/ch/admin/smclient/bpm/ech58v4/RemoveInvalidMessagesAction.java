/*
 * A jBPM action that takes the current recipient's message from the process state and moves the
 * entries it lists as invalid out of its zip file. It calls init first so that getProcessState
 * reads from the context being executed. It then prepares a target folder in the message file's
 * directory and hands the zip, the folder and the entry names to ZipTool.
 */
package ch.admin.smclient.bpm.ech58v4;

import ch.admin.smclient.bpm.AbstractBpmAction;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class RemoveInvalidMessagesAction extends AbstractBpmAction implements ActionHandler {

    /**
     * This name is package-visible, so other classes in this package can find the same folder.
     */
    static final String INVALID_FOLDER = "invalid";

    private static final long serialVersionUID = 1L;

    @Override
    public void execute(ExecutionContext context) throws Exception {

        init(context);

        String recipientId = (String) context.getVariable("recipientId");

        Message message = getProcessState().getMessage(recipientId);

        removeInvalidMessage(message);
    }

    private void removeInvalidMessage(Message message) throws IOException {
        List<String> invalidMessages = message.getInvalidMessages();

        File messageLocation = message.getMessageLocation();

        // the invalid entries go to an "invalid" folder beside the message
        File folder = messageLocation.getParentFile();

        File invalidFolder = new File(folder, INVALID_FOLDER);
        // The result of mkdir is ignored. It returns false when the folder already exists, so
        // repeated runs reuse the same folder.
        invalidFolder.mkdir();

        ZipTool.removeFilesFromZip(messageLocation, invalidFolder, invalidMessages);
    }

    @Override
    public void init(ExecutionContext ctx) {
        executionContext = ctx;
    }
}
