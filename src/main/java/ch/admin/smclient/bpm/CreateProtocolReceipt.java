/*
 * Builds a protocol receipt for the current recipient's message and stores its message and header
 * files in the process state. It also registers the receipt's message id with the process broker,
 * which maps that id back to this process instance. The receipt uses the status code already held
 * in the process state. The ok variable records whether that status was NO_ERROR, for later nodes
 * to read.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.bpm.util.JBPMHelper;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.StatusCode;

import java.io.File;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class CreateProtocolReceipt extends AbstractBpmAction implements ActionHandler {

    public void execute(ExecutionContext executionContext) throws Exception {
        init(executionContext);
        String recipientId = (String) executionContext.getVariable("recipientId");
        ProcessState processState = getProcessState();
        Message message = processState.getMessage(recipientId);
        getLog().debug("creating protocol receipt for message with id {0}", message.getMessageId());
        MessageHandler.ProtocolReceipt protocolReceipt = getMessageHandler().createProtocolReceipt(getSedexId(), processState.getTempDir(), message, processState.getStatusCode());
        getLog().info("protocol receipt created with name {0} and id {1} for messageId {2}", protocolReceipt.getMessage(), protocolReceipt.getMessageId(), message.getMessageId());
        Pair<File, File> result = new Pair<File, File>(protocolReceipt.getMessage(), protocolReceipt.getHeader());
        processState.addProtocolReceipt(recipientId, result);
        // Comes after addProtocolReceipt so the state written back includes the new receipt pair.
        setProcessState(processState);
        getProcessBroker().registerProcess(protocolReceipt.getMessageId(), getSedexId(), executionContext.getProcessInstance().getId(),
                executionContext.getProcessDefinition().getName());
        executionContext.setVariable("ok", processState.getStatusCode() == StatusCode.NO_ERROR);
    }

    /**
     * Protected so a subclass can supply a different handler.
     */
    protected MessageHandler getMessageHandler() {
        return JBPMHelper.getMessageHandler();
    }

    @Override
    public void init(ExecutionContext ctx) {
        executionContext = ctx;
    }
}
