/*
 * Static helpers that link a jBPM execution context to the application's process state. The
 * "processState" process variable holds messages keyed by the value of the "recipientId" variable;
 * getMessage and setMessage read and write that map. updateMessageState combines them: it persists
 * a new message state through AuditTrail and stores the returned message back. The jBPM context
 * and the message handler are looked up as Seam components on each call.
 */
package ch.admin.smclient.bpm.util;

import ch.admin.smclient.bpm.ProcessState;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.audit.AuditTrail;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.util.ServicesUtil;

import java.io.IOException;

import org.jboss.seam.Component;
import org.jbpm.JbpmContext;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

public class JBPMHelper {

    public static final String RECIPIENT_ID_VAR = "recipientId";

    /**
     * A static cache shared by all callers. getMessageRepository passes the current value and the
     * component name to ServicesUtil and keeps whatever is returned.
     */
    private static MessageRepository messageRepository;

    public static MessageRepository getMessageRepository() {
        messageRepository = ServicesUtil.getComponent(messageRepository, "messageRepository");
        return messageRepository;
    }

    public static Message getMessage(ExecutionContext executionContext) {

        String recipientId = (String) executionContext.getVariable(RECIPIENT_ID_VAR);
        // There is no null check. If the "processState" variable is absent, the next line throws
        // NullPointerException.
        ProcessState state = getProcessState(executionContext);

        Message message = state.getMessage(recipientId);

        return message;
    }

    public static void setMessage(ExecutionContext executionContext, Message message) throws IOException {

        String recipientId = (String) executionContext.getVariable(RECIPIENT_ID_VAR);
        ProcessState state = getProcessState(executionContext);

        state.setMessage(recipientId, message);
        // The same state object is set again as the "processState" process variable after the
        // change.
        executionContext.setVariable("processState", state);
    }

    public static ProcessState getProcessState(ExecutionContext executionContext) {
        return (ProcessState) executionContext.getVariable("processState");
    }

    public static Token getCurrentToken(long processInstanceId, String tokenPath) {
        ProcessInstance processInstance = getJbpmContext().getProcessInstance(processInstanceId);
        // If no process instance has this id, this throws NullPointerException. ValidationExecutor
        // checks for null before calling findToken.
        return processInstance.findToken(tokenPath);
    }

    public static JbpmContext getJbpmContext() {
        return (JbpmContext) Component.getInstance("org.jboss.seam.bpm.jbpmContext");
    }

    public static void updateMessageState(Message.MessageState newMessageState, ExecutionContext executionContext) throws IOException {
        Message message = getMessage(executionContext);
        // The message returned by persistMessage replaces the old one in the process state, and it
        // is recorded with the NO_ERROR status text.
        message = AuditTrail.persistMessage(message, newMessageState, StatusCode.NO_ERROR.getMessage(), executionContext);
        setMessage(executionContext, message);
    }

    public static MessageHandler getMessageHandler() {
        return (MessageHandler) Component.getInstance("messageHandler");
    }

    public static ExecutionContext getExecutionContext(Long processInstanceId, String tokenPath) {
        Token token = getCurrentToken(processInstanceId, tokenPath);
        // An ExecutionContext is built around the token found at the given path of the process
        // instance.
        return new ExecutionContext(token);
    }
}
