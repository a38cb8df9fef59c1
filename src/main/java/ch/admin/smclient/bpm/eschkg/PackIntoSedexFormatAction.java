/*
 * A jBPM action that packs the current recipient's message into a sedex package. It chooses the
 * file to pack, writes an envelope file, and zips the two together. It then deletes the packed
 * file and stores the zip and envelope locations on the message. The envelope location is derived
 * from the original message location before that location is replaced by the zip.
 */
package ch.admin.smclient.bpm.eschkg;

import ch.admin.smclient.bpm.AbstractBpmAction;
import ch.admin.smclient.bpm.ProcessState;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.EschkgMessageProducer;
import ch.admin.smclient.service.MessageHandler;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class PackIntoSedexFormatAction extends AbstractBpmAction implements ActionHandler {

    public void execute(ExecutionContext executionContext) throws Exception {
        init(executionContext);

        ProcessState state = getProcessState();

        String recipientId = (String) executionContext.getVariable("recipientId");
        Message message = state.getMessage(recipientId);

        EschkgMessageProducer messageProducer = new EschkgMessageProducer();

        File messageLocation = message.getMessageLocation();
        File messageForSedex;
        // Only an explicit Boolean false takes the copy branch. A missing variable, or a value of
        // true, packs the message file itself.
        if (Boolean.FALSE.equals(executionContext.getVariable("converted"))) {
            // provide a file which contains the original name and original
            // content of the message
            messageForSedex = new File(messageLocation.getParentFile(),
                    (message.getRecipientId() + "_" + executionContext.getVariable("eschkg-originalFileName")));
            FileUtils.copyFile(messageLocation, messageForSedex);
        } else {
            messageForSedex = messageLocation;
        }
        File envlFile = MessageHandler.createEnvelopeFileLocation(messageLocation);
        messageProducer.createEnvelopeFile(envlFile, message);
        File zipFile = EschkgMessageProducer.createZipFile(messageLocation, messageForSedex);
        // In the converted branch this deletes the message file itself. That is consistent with
        // the location being replaced by the zip on the next line. The return value of delete is
        // ignored.
        messageForSedex.delete();
        message.setMessageLocation(zipFile);
        message.setEnvelope(envlFile);
    }

    @Override
    public void init(ExecutionContext ctx) {
        executionContext = ctx;
    }
}
