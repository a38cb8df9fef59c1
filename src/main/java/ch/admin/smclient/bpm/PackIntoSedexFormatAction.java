/*
 * Packs one recipient's message into the sedex format as a jBPM action. It reads the recipient id
 * from the process variables and fetches that recipient's Message from the shared ProcessState. It
 * then points the Message at the packed output and attaches the envelope file that the message
 * handler creates.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.bpm.util.JBPMHelper;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.service.MessageHandler;

import java.io.File;

import org.jboss.seam.annotations.Name;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

@Name("packIntoSedexFormatAction")
public class PackIntoSedexFormatAction extends AbstractBpmAction implements ActionHandler {

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		init(executionContext);
		String recipientId = (String) executionContext.getVariable("recipientId");
		ProcessState state = getProcessState();
		Message message = state.getMessage(recipientId);
		getLog().debug("packing message {0} into sedex format", message.getMessageLocation());
		Pair<File, File> result = getMessageHandler().createSedexMessage(message.getMessageLocation());
		// The handler's pair holds the envelope first and the packed message second, so the two
		// setters below take its parts in reverse order.
		message.setMessageLocation(result.getSecond());
		message.setEnvelope(result.getFirst());
		
	}
	
	protected MessageHandler getMessageHandler() {
		return JBPMHelper.getMessageHandler();
	}

	@Override
	public void init(ExecutionContext ctx) {
		this.executionContext = ctx;
	}

}
