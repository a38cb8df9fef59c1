/*
 * Subclasses implement execute, and the helpers here serve it. They get the jBPM context from
 * Seam, read the node name of a token in a process instance (the root path "/" by default), and
 * poll until that token reaches an expected node. They also begin or roll back a UserTransaction
 * and build StringMessages that carry a process instance id, token path, executor name, transition
 * and expected node. rollbackTransaction must run on an ExecutorThread because it casts the
 * current thread.
 */
package ch.admin.smclient.jms.executor;

import ch.admin.smclient.jms.impl.StringMessage;
import ch.admin.smclient.service.jms.ExecutorThread;

import java.io.EOFException;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;

import org.jboss.seam.Component;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;
import org.jboss.seam.transaction.UserTransaction;
import org.jbpm.JbpmContext;
import org.jbpm.JbpmException;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * Base class for executors that process string JMS messages against a jBPM
 * process instance.
 * 
 */
public abstract class AbstractStringMessageExecutor {
	
	private final Log log = Logging.getLog(AbstractStringMessageExecutor.class);

	/**
	 * May throw any exception; the caller decides whether to acknowledge or roll back.
	 */
	public abstract void execute(StringMessage message) throws Exception;

	protected JbpmContext getJbpmContext() {
		// Looked up by Seam component name on each call, so one getCurrentTokenName call fetches
		// it three times.
		return (JbpmContext) Component.getInstance("org.jboss.seam.bpm.jbpmContext");
	}

	protected boolean isCorrectNode(Long processInstanceId,  String expectedNodeName){
		return isCorrectNode(processInstanceId, "/", expectedNodeName);
	}
	
    /**
     * Checks if the token at the given path of the process instance is at the expected node.
     *
     * Retries up to five times with a pause of five seconds between attempts.
     *
     * @param processInstanceId
     * @param tokenPath
     * @param expectedNodeName
     * @return
     */
    protected boolean isCorrectNode(Long processInstanceId, String tokenPath, String expectedNodeName) {
        // Reads the node up to six times, one first read plus five retries 5 s apart, so a
        // mismatch costs about 25 s before false. For example, if "approve" is expected and the
        // token stays at "review", there are five sleeps and then false. A missing process
        // instance yields an empty name and also runs every retry. Any exception, including an
        // interrupt during sleep, is logged and gives false.
        try {
            String currentTokenName = getCurrentTokenName(processInstanceId, tokenPath);

            if (testCorrectNodeName(expectedNodeName, currentTokenName)) {
                return true;
            }

            int i = 0;
            while ((i < 5) && !testCorrectNodeName(expectedNodeName, currentTokenName)) {
                // The node is probably just misaligned with us, wait for it to catch up.
                Thread.sleep(5000);
                currentTokenName = getCurrentTokenName(processInstanceId, tokenPath);
                i++;
            }

            if (!testCorrectNodeName(expectedNodeName, currentTokenName)) {
                return false;
            }

            return true;
        } catch (Exception e) {
            log.error("e-0503 | Could not process JMS Message for process instance id: {0}. Will rollback process and JMS Message again after sM-Client restart.", e, processInstanceId);
            return false;
        }
    }

    private boolean testCorrectNodeName(String expectedNodeName, String currentTokenName) {
        // "all" matches any node, even the empty name. A null expectedNodeName throws
        // NullPointerException here, which isCorrectNode catches and turns into false.
        return expectedNodeName.equals(currentTokenName) || expectedNodeName.equals("all");
    }

    protected String getCurrentTokenName(Long processInstanceId) {
        return getCurrentTokenName(processInstanceId, "/");
    }

	protected String getCurrentTokenName(Long processInstanceId, String tokenPath) {
    	ProcessInstance processInstance =  getJbpmContext().getProcessInstance(processInstanceId);
        // A missing instance gives an empty name instead of an exception, so isCorrectNode keeps
        // polling.
        if (processInstance == null) {
            log.warn("Could not find process instance for id {0}", processInstanceId);
            return new String();
        }
        try {
            // The value is thrown away; reading it only checks that the variable can be loaded. A
            // JbpmException caused by EOFException gives an empty name, and any other
            // JbpmException is rethrown.
            processInstance.getContextInstance().getVariable("processState");
        } catch (JbpmException e) {
            if (e.getCause() instanceof EOFException) {
                log.warn("Could not find processState for process instance for id {0}", processInstanceId);
                return new String();
            }
            throw e;
        }
    	// Hibernate refresh reloads the instance and then the token from the database, so changes
    	// committed by other transactions since this session loaded them are seen.
    	getJbpmContext().getSession().refresh(processInstance);
        Token token = processInstance.findToken(tokenPath);
        getJbpmContext().getSession().refresh(token);
        return token.getNode().getName();
    }
	
	protected void rollbackTransaction(Long processInstanceId, UserTransaction transaction, Throwable e){
		// Throws ClassCastException on a thread that is not an ExecutorThread, before any rollback
		// is tried. Otherwise only the log level and text depend on whether the thread was told to
		// stop.
		if (((ExecutorThread) Thread.currentThread()).shouldStop()) {
			log.warn("w-0504 | Executor has timed out. This message {0} will be marked as invalid.", processInstanceId);
		} else {
			log.error("e-0503 | Could not process JMS Message for process instance id: {0}. Will rollback process and JMS Message again after sM-Client restart.", e, processInstanceId);
		}
		try {
			// A null or already committed transaction is left alone, and a failed rollback is only
			// logged, so the caller goes on in every case.
			if (transaction!= null && !transaction.isCommitted()) {
				transaction.rollback();	
			}
		} catch (Exception e1) {
			log.error("Could not rollback transaction",e1);
		}
	}
	
	protected void initTransaction(UserTransaction transaction) throws SystemException, NotSupportedException{
		// A transaction that is already active, or already marked for rollback, is kept as it is
		// rather than begun a second time.
		if (!transaction.isActiveOrMarkedRollback()) {
			transaction.begin();
		}
	}

	protected StringMessage prepareJMSMessage(Long processInstanceId, String executor, String transition,
			String expectedNodeName) 
	{
		return prepareJMSMessage(processInstanceId, "/", executor, transition, expectedNodeName);
	}
	protected StringMessage prepareJMSMessage(Long processInstanceId, String tokenPath, String executor, String transition, String expectedNodeName) {
		StringMessage response = new StringMessage();
		// The id travels as a decimal string, so 42L becomes "42" and a null id becomes "null".
		response.setId(processInstanceId + "");
		response.setTokenPath(tokenPath);
		response.setTransition(transition);
		response.setExecutorName(executor);
		response.setExpectedNodeName(expectedNodeName);
		return response;
	}
}
