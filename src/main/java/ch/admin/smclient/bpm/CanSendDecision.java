/*
 * Picks the outgoing transition for one recipient's message. The recipientId process variable
 * selects the message from the process state, and the returned string names the transition.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.model.Message;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.DecisionHandler;

public class CanSendDecision extends AbstractBpmAction implements DecisionHandler {
    public String decide(ExecutionContext executionContext) throws Exception {
        init(executionContext);
        String recipientId = (String)executionContext.getVariable("recipientId");
        Message message = getProcessState().getMessage(recipientId);
        boolean canSend;
        // Messages whose root element is eventReport skip validation and always take the valid
        // transition. Other messages are checked by the validator's canSend.
        if(message.getParsedDocument().getRootElement().getName().equals("eventReport")) {
            canSend = true;
        } else {
            canSend = getMessageValidator().canSend(message);
        }
        return canSend ? "valid" : "invalid";
    }

    @Override
    public void init(ExecutionContext ctx) {
        executionContext = ctx;
    }
}
