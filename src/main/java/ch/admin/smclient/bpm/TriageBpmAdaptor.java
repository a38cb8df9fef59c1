/*
 * Forwards each execute to a TriageAndPDFGenerationBpmAdaptor created on first use, so it parses,
 * generates the PDF and runs triage.
 */
package ch.admin.smclient.bpm;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

@Deprecated
public class TriageBpmAdaptor implements ActionHandler {
    private TriageAndPDFGenerationBpmAdaptor delegate;
    String usecase;

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        if (delegate == null) {
            delegate = new TriageAndPDFGenerationBpmAdaptor();
            // Copied only once; later changes to usecase do not reach the delegate.
            delegate.usecase = usecase;
        }
        delegate.execute(executionContext);
    }
}
