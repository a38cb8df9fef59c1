/*
 * Parses the recipient's message, generates its PDF and then runs triage on it, both for the
 * usecase named in the usecase field. The message is taken from the process state by the
 * recipientId variable. The PDF generator and the triage service are looked up as Seam components.
 * A message too big for a PDF is not fatal: the exception's short message is stored as error text
 * and the state is written back to the processState variable, then triage still runs.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.bpm.util.MessageParser;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.PDFGenerator;
import ch.admin.smclient.service.Triage;
import ch.admin.smclient.service.exceptions.MessageTooBigException;

import org.jboss.seam.Component;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Implements triage and PDF generation action.
 */
public class TriageAndPDFGenerationBpmAdaptor extends AbstractBpmAction implements ActionHandler {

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

        // Resolved before PDF generation, so a null or unknown usecase name throws before any PDF
        // or triage work.
        Usecase type = Usecase.valueOf(usecase);

        // generate PDF
        try {
            PDFGenerator pdfGenerator = getPDFGenerator();
            pdfGenerator.generatePDF(message, type);
        } catch (MessageTooBigException e) {
            state.setErrorText(e.getShortMessage());
            getLog().info(e.getMessage());
            executionContext.setVariable("processState", state);
        }

        // perform triage
        triage.executeTriage(message, type);

    }

    private Triage getTriage() {
        return (Triage) Component.getInstance("triage");
    }

    private PDFGenerator getPDFGenerator() {
        return (PDFGenerator) Component.getInstance("pdfGenerator");
    }

    @Override
    public void init(ExecutionContext ctx) {
        executionContext = ctx;
    }

}
