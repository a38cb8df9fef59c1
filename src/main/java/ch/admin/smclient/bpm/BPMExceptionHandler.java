/*
 * Handles an exception raised inside a jBPM process by logging it at error level, together with
 * the process definition name and the failing action's name.
 */
package ch.admin.smclient.bpm;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class BPMExceptionHandler extends AbstractBpmAction implements ActionHandler {

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        // Stores the context before anything else reads it.
        init(executionContext);
        getLog().error("exception thrown in {0} process by action {1} halting this process",
                executionContext.getException(),
                executionContext.getProcessDefinition().getName(),
                executionContext.getAction().getName());
    }

    @Override
    public void init(ExecutionContext ctx) {
        executionContext = ctx;
    }
}
