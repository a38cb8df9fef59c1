/*
 * Runs the configured script handler for one recipient's message as a jBPM action. It stores the
 * execution context, reads the recipientId process variable and takes that recipient's message
 * from the process state. It then passes the message, the sedex id, the process definition name
 * and the domain to the Seam component named scriptHandler.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.script.ScriptHandler;

import org.jboss.seam.Component;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class ScriptBpmAdaptor extends AbstractBpmAction implements ActionHandler {

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
    	init(executionContext);
        String recipientId = (String) executionContext.getVariable("recipientId");
        
        String processName = executionContext.getProcessDefinition().getName();
        String sedexId = getSedexId();
        Message msg = getProcessState().getMessage(recipientId);
        ScriptHandler scriptHandler = getScriptHandler(); 
        Domain domain = getDomain();
        scriptHandler.handle(msg, sedexId, processName, domain);
    }

	/**
	 *@return returns the script handler 
	 */
	private ScriptHandler getScriptHandler() {
		// Looked up from Seam on each call, not cached in a field.
		ScriptHandler result = (ScriptHandler) Component.getInstance("scriptHandler");
		getLog().debug("getting scriptHandler {0}", result);
		return result;
	}
	
	@Override
	public void init(ExecutionContext ctx) {
		executionContext = ctx;
	}

}
