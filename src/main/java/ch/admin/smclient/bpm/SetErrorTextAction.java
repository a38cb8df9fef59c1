/*
 * Marks the process with an error taken from a status code configured on the action. The trimmed
 * errorStatus names a StatusCode, and that code's message becomes the process state's error text.
 * An error XML is then built for the recipient's message. When executeAudit reads as true, the
 * audit is also updated with the message state named by the current node's description.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.bpm.util.JBPMHelper;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.StatusCode;

import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class SetErrorTextAction extends AbstractBpmAction implements
		ActionHandler {

	private static final long serialVersionUID = 1L;

	protected String errorStatus;

	protected String executeAudit;

	private MessageRepository messageRepository;

	/**
	 * sets the error text, creates the error xml and optionally updates the audit.
	 */
	public void execute(ExecutionContext context) {
		init(context);
		String recipientId = (String) context.getVariable("recipientId");
		ProcessState state = getProcessState();
		// Trimmed because valueOf needs an exact constant name; a null or unknown name makes
		// valueOf throw before any text is set.
		errorStatus = StringUtils.trim(errorStatus);
		StatusCode statusCode = StatusCode.valueOf(errorStatus);
		state.setErrorText(statusCode.getMessage());
		Message message = state.getMessage(recipientId);
		// always create xml, when it has errorText!!!
		try {
			JBPMHelper.getMessageHandler().createErrorXml(
					message, statusCode, statusCode.getMessage());
		} catch (Exception e) {
			// A failed XML build is only logged, so the audit step below still runs.
			getLog().warn(
					getClass().getSimpleName() + " error: " + e.getMessage(), e);
		}
		// the message state for the audit is taken from the node description
		if (Boolean.parseBoolean(StringUtils.trim(executeAudit))) {
			Message.MessageState messageState = Message.MessageState.valueOf(context.getNode()
					.getDescription());
			JBPMHelper.getMessageRepository().updateAudit(message,
					messageState, message.getFileName(), statusCode.getMessage());
		}
	}

	@Override
	public void init(ExecutionContext ctx) {
		executionContext = ctx;
	}

}
