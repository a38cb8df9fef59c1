/*
 * Handles a JMS result message for a jBPM process. The message id selects the process instance,
 * and the token at the message's path must sit at the expected node. In that case the message is
 * marked JMS_DONE and the transition named in the message is signalled. If the state update throws
 * a JbpmException, the message is sent again instead and the token is not moved. If no transition
 * name matches, the token is signalled down "invalid". Unknown instances and tokens at another
 * node are only logged.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.bpm.util.JBPMHelper;
import ch.admin.smclient.jms.JMSService;
import ch.admin.smclient.jms.SMClientJMSException;
import ch.admin.smclient.jms.executor.AbstractStringMessageExecutor;
import ch.admin.smclient.jms.impl.StringMessage;
import ch.admin.smclient.model.Message;

import java.io.IOException;
import java.util.Set;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;
import org.jbpm.JbpmException;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * Event scope with AutoCreate gives a fresh instance per event, created on first lookup.
 */
@Name("ResultExecutor")
@Scope(ScopeType.EVENT)
@AutoCreate
public class ResultExecutor extends AbstractStringMessageExecutor {

  private final Log log = Logging.getLog(ResultExecutor.class);

  @In(value = "ch.admin.smclient.jms.impl.HornetQServiceImpl")
  private JMSService jmsService;

  @Override
  public void execute(StringMessage message) {
    // The message id carries the process instance id as a decimal string; a non-numeric id makes
    // Long.valueOf throw NumberFormatException.
    Long id = Long.valueOf(message.getId());
    log.debug("Result received for process instance id: {0}", id);
    ProcessInstance instance = getJbpmContext().getProcessInstance(id);

    if (instance != null) {
      // Compares the node of the token at the given path with the node name the message expects.
      boolean correctNode = isCorrectNode(id, message.getTokenPath(), message.getExpectedNodeName());
      if (correctNode) {
        handleCorrectNode(message, id);

      } else {
        handleIncorrectNode(message, id);
      }
    } else {
      log.error("w-0501 | Process for id {0} not found, JMS Message will be ignored", id);
    }

  }

  private void handleCorrectNode(StringMessage message, Long id) {
    ProcessInstance instance = getJbpmContext().getProcessInstance(id);
    Token token = instance.findToken(message.getTokenPath());
    // Wraps the token in an ExecutionContext so the helper can reach the process variables through
    // it.
    ExecutionContext executionContext = new ExecutionContext(token);

    try {
      JBPMHelper.updateMessageState(Message.MessageState.JMS_DONE, executionContext);
    } catch (JbpmException e) {
      // failed to get processState. Send the JMS result message again
      log.warn(
          "could not update message into the jBPM Process for process id {0}, failed to get ProcessState."
              + "Try again", e, id);
      try {
        // Re-sending puts the result back on the queue for a later attempt; the return below keeps
        // the token where it is.
        jmsService.sendResultMessage(message);
      } catch (SMClientJMSException e1) {
        log.error("Sending result again failed. Will give up", e1);
      }
      return;
    } catch (IOException e) {
      // An IOException is only logged; the transition is still signalled below.
      log.warn("could not update message into the jBPM Process for process id {0}", e, id);
    }


    // Takes the first available transition whose name equals the message's transition name, then
    // stops.
    for (Transition t : (Set<Transition>) token.getAvailableTransitions()) {
      if (message.getTransition().equals(t.getName())) {
        log.debug("Transition: {0}", t.getName());
        token.signal(t);
        return;
      }
    }
    log.error("No matching tansition could be found for process id: {0}", id);
    String transitions = "";
    for (Transition t : (Set<Transition>) token.getAvailableTransitions()) {
      // Builds a list such as "approve;reject;" for the log line below.
      transitions += t.getName() + ";";
    }
    log.info("Available Transitions for process id {0} : '{1}'", id, transitions);
    // Fallback route: the process definition needs a transition named invalid leaving this node
    // for the signal to succeed.
    token.signal("invalid");
  }

  private void handleIncorrectNode(StringMessage message, Long id) {
    // Only reads the token's current node for the log; the process is left unchanged.
    ProcessInstance instance = getJbpmContext().getProcessInstance(id);
    Token token = instance.findToken(message.getTokenPath());
    log.error("w-0502 | Process is in state {0} but should be in {1}. "
        + "JMS message for {2} will be ignored",
        token.getNode().getName(), message.getExpectedNodeName(), id);
  }

}
