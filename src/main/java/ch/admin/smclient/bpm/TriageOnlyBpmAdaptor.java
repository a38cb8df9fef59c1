/*
 * Runs triage without PDF generation. It reads the recipientId variable and takes that recipient's
 * message from the process state. It parses the message's features with the execution context,
 * then passes the parsed message and the usecase named in the usecase field to the Seam triage
 * component.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.bpm.util.MessageParser;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.Triage;

import org.jboss.seam.Component;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Implements triage action without PDF generation.
 */
public class TriageOnlyBpmAdaptor extends AbstractBpmAction implements
        ActionHandler {

	String usecase;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		
    	init(executionContext);
    	
        String recipientId = (String) executionContext.getVariable("recipientId");
        ProcessState state = getProcessState();
        Message message = state.getMessage(recipientId);
        // parses the features from the message
        message = MessageParser.parseMessage(message, executionContext);
        Triage triage = getTriage();
        // A null or unknown usecase name makes valueOf throw here, after the message is already
        // parsed.
        Usecase type = Usecase.valueOf(usecase);
        // perform triage
        triage.executeTriage(message, type);
        
    }
    
    private Triage getTriage() {
    	return (Triage) Component.getInstance("triage");
    }
    
	@Override
	public void init(ExecutionContext ctx) {
		executionContext = ctx;
	}

}
