/*
 * Chooses the jBPM transition for one recipient: "skip" when the message may be sent without a
 * protocol receipt, otherwise "continue". It loads the valid message definitions for the sedex id
 * and takes the first one whose type and subtype both match the message. That definition's flag
 * decides the result, and a null flag falls back to a default picked from the process definition's
 * name.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.FileRepository;

import java.util.List;

import org.jboss.seam.annotations.Name;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.DecisionHandler;

@Name("protocolReceiptDecision")
public class ProtocolReceiptDecision extends AbstractBpmAction implements DecisionHandler {

    @Override
    public String decide(ExecutionContext executionContext) throws Exception {
        init(executionContext);
        String recipientId = (String) executionContext.getVariable("recipientId");
        Message message = getProcessState().getMessage(recipientId);
        return withoutProtocolReceipt(message, getFileRepository(), getSedexId(), executionContext.getProcessDefinition().getName()) ? "skip" : "continue";
    }

    @Override
    public void init(ExecutionContext ctx) {
        this.executionContext = ctx;
    }

    /**
     * Static, with its collaborators passed in, so it can be called without an execution context.
     */
    static boolean withoutProtocolReceipt(Message message, FileRepository fileRepository, String sedexId, String processName) throws Exception {
        List<MessageDefinition> definitions = fileRepository.getValidMessageDefinitions(sedexId);
        for (MessageDefinition m : definitions) {
        	if (m.getType().equals(message.getMessageType()) && m.getSubtype().equals(message.getSubMessageType())) {
				return checkDefault(m.isSendWithoutProtocolReceipt(), processName);
			}
        }
        // No definition matches this type and subtype, so a receipt is required.
        return false;
    }
    
	private static boolean checkDefault(Boolean sendWithoutProtocolReceipt, String processName) {
 		boolean result;
 		if (sendWithoutProtocolReceipt == null) {
 			DomainParameters domainParam = DomainParameters.valueOfProcessName(processName);
 			// Only the ECH0058V4 and ESCHKG domains default to sending without a receipt; every
 			// other domain defaults to requiring one.
 			switch (domainParam) {
	 			case ECH0058V4:
	 			case ESCHKG:
	 				result = true;
	 				break;
	 			default:
	 				result = false;
	 				break;
 			}
 		} else {
 			result = sendWithoutProtocolReceipt.booleanValue();
 		}
 		return result;
 	}

}
