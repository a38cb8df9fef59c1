/*
 * Handles a JMS string message that asks for one jBPM process instance to be validated, and sends
 * the outcome back as a result message. The message id is parsed as the process instance id, and
 * the token path selects the token to check. Validation runs only when that token is at the
 * expected node; otherwise the message is ignored with a warning. Validation uses the Seam user
 * transaction: the message state is committed first, then the decision runs and is committed. Any
 * failure is turned into an "invalid" result instead of being thrown.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.bpm.util.JBPMHelper;
import ch.admin.smclient.jms.JMSService;
import ch.admin.smclient.jms.executor.AbstractStringMessageExecutor;
import ch.admin.smclient.jms.impl.StringMessage;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;
import org.jboss.seam.transaction.Transaction;
import org.jboss.seam.transaction.UserTransaction;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

@Scope(ScopeType.EVENT)
@Name("ValidationExecutor")
@AutoCreate
public class ValidationExecutor extends AbstractStringMessageExecutor {

    /**
     * Validation only runs when the token is at this node. The same name is also returned as the
     * second element of the result, both on success and on failure.
     */
    private final static String EXPECTED_NODE_NAME = "send event message valid";

    private final Log log = Logging.getLog(ValidationExecutor.class);

    @In("ch.admin.smclient.jms.impl.HornetQServiceImpl")
    private JMSService jmsService;

    @Override
    public void execute(StringMessage message) throws Exception {
        // The message id must be a decimal number string. Otherwise Long.valueOf throws
        // NumberFormatException here, before any transaction is opened, and execute fails without
        // sending a response.
        Long processInstanceId = Long.valueOf(message.getId());

        log.info("Validating message for process instance id: {0}", processInstanceId);

        // The first element is the outcome: whatever decide() returns, "invalid" after a failure,
        // or "stop" when the node is wrong. The second element is the node name, or null for
        // "stop".
        Pair<String, String> result = doValidation(processInstanceId, message);

        log.info("Validating done for process instance id: {0} it is {1}", processInstanceId, result.getFirst());

        // A response is sent for every outcome, including "stop". It goes to "ResultExecutor" with
        // the same process instance and token path.
        StringMessage response = prepareJMSMessage(processInstanceId, message.getTokenPath(), "ResultExecutor", result.getFirst(), result.getSecond());
        jmsService.sendResultMessage(response);
    }

    private Pair<String, String> doValidation(Long processInstanceId, StringMessage message) {
        UserTransaction transaction = Transaction.instance();
        try {
            initTransaction(transaction);

            if (isCorrectNode(processInstanceId, message.getTokenPath(), EXPECTED_NODE_NAME)) {
                return handleCorrectNode(processInstanceId, message, transaction);
            }

            return handleIncorrectNode(processInstanceId, message.getTokenPath());
        } catch (Throwable e) {
            rollbackTransaction(processInstanceId, transaction, e);

            return new Pair<String, String>("invalid", EXPECTED_NODE_NAME);
        } finally {
            // handleCorrectNode commits on its own, so this commit mainly applies after
            // handleIncorrectNode or an early return. If this commit fails, the transaction is
            // rolled back but the result already chosen is kept.
            try {
                if (transaction != null && transaction.isActive()) {
                    transaction.commit();
                }
            } catch (Exception e) {
                rollbackTransaction(processInstanceId, transaction, e);
            }
        }
    }

    private Pair<String, String> handleCorrectNode(Long processInstanceId, StringMessage message, UserTransaction transaction) throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
            SystemException, Exception {
        ProcessInstance processInstance = getJbpmContext().getProcessInstance(processInstanceId);
        Token token = processInstance.findToken(message.getTokenPath());
        ExecutionContext executionContext = new ExecutionContext(token);
        ValidateMessageDecision validateMessageDecision = new ValidateMessageDecision();
        validateMessageDecision.testBackwardsCompatibility = false;
        validateMessageDecision.type = message.getType();
        validateMessageDecision.log = log;
        // The decision is configured field by field, with the process state taken from the
        // "processState" variable of the token's context.
        validateMessageDecision.processState = (ProcessState) executionContext.getVariable("processState");

        JBPMHelper.updateMessageState(Message.MessageState.AWAIT_VALIDATION, executionContext);

        // AWAIT_VALIDATION is committed on its own before the decision runs, so it is stored even
        // when decide() fails afterwards; the decision's changes are committed before it is returned.
        transaction.commit();
        initTransaction(transaction);

        // The string returned by decide() becomes the outcome sent to the result executor.
        Pair<String, String> result = new Pair<String, String>(validateMessageDecision.decide(executionContext), EXPECTED_NODE_NAME);
        transaction.commit();
        return result;
    }

    private Pair<String, String> handleIncorrectNode(Long processInstanceId, String tokenPath) {
        // The current token name is fetched first so it can be logged even though the expected
        // node was not reached.
        String currentTokenName = getCurrentTokenName(processInstanceId);
        ProcessInstance processInstance = getJbpmContext().getProcessInstance(processInstanceId);
        if (processInstance != null) {
            Token token = processInstance.findToken(tokenPath);
            ExecutionContext executionContext = new ExecutionContext(token);
            Message message = JBPMHelper.getMessage(executionContext);
            // "Unknown" is logged when the process state holds no message for the recipient.
            String messageId = (message != null ? message.getMessageId() : "Unknown");
            log.warn("w-0502 | Process is in state {0} but should be in {1}. JMS message for {2} will be ignored", currentTokenName, EXPECTED_NODE_NAME, messageId);
        } else {
            log.warn("w-0502 | Could not find Process instance {0} JMS message will be ignored}", processInstanceId);
        }
        // Both branches return the same "stop" pair, with no node name.
        return new Pair<String, String>("stop", null);
    }
}
