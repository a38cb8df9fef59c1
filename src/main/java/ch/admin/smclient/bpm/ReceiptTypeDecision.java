package ch.admin.smclient.bpm;

import ch.admin.smclient.service.MessageValidator;

import java.io.IOException;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.DecisionHandler;

/**
 * Decides the next transition depending on which receipts are present
 * and on the type of the sedex receipt.
 */
public class ReceiptTypeDecision extends AbstractBpmAction implements DecisionHandler {

    @Override
    public String decide(ExecutionContext executionContext) throws Exception {
    	init(executionContext);
    	String recipientId = (String) executionContext.getVariable("recipientId");
    	return checkReceiptType(recipientId, executionContext);
    }


	private String checkReceiptType(String recipientId, ExecutionContext executionContext) throws Exception {
		// Clears any error text left by an earlier pass before a new decision is made.
		resetErrorText();
        String transitionName;
        // waits for the protocol receipt
        if (hasSedexReceipt(recipientId) && !hasProtocolReceipt(recipientId)) {
        	transitionName = "waitProtocolReceipt";
        } else if (!hasSedexReceipt(recipientId) && hasProtocolReceipt(recipientId)) {
            // waits for the sedex receipt
        	transitionName = "wait";
            // now we can validate the two receipts
        } else if (hasSedexReceipt(recipientId) && hasProtocolReceipt(recipientId)) {
        	
            // Stays null when reading the sedex receipt throws IOException, so the checks below
            // then route to "failed".
            MessageValidator.ReceiptType sedexReceiptResult = null;
                
            try {
            	String result = null;
                sedexReceiptResult = getMessageValidator().isPositiveReceipt(getSedexReceipt(recipientId));

                // Any receipt type other than SUCCESS or INFORMATION marks the result "invalid"; a
                // null result stays null.
                if (sedexReceiptResult != MessageValidator.ReceiptType.SUCCESS
                        && sedexReceiptResult != MessageValidator.ReceiptType.INFORMATION) {
                	result = "invalid";
                }
                addReceiptToMessageIfNeeded(executionContext, recipientId, result);
            } catch (IOException e) {
            	// Logged only, as adding again would fail the same way. The transition below follows
            	// sedexReceiptResult, which stays null (so "failed") when the receipt could not be read.
            	getLog().error("cannot read or add sedex receipt of recipient {0}", e, recipientId);
            }

            transitionName = "validateProtocolReceipt";
            if (sedexReceiptResult != MessageValidator.ReceiptType.SUCCESS
                    && sedexReceiptResult != MessageValidator.ReceiptType.INFORMATION) { 
            	transitionName = "failed";
            }

            // handle information receipt
            if (sedexReceiptResult == MessageValidator.ReceiptType.INFORMATION) {
            	transitionName = "wait";
            }
        } else {
            // Reached only when neither receipt is present, so both logged values are null here.
            getLog().fatal("no sedex receipt here: {0} and no protocol receipt there: {1}. The process can't continue.",
                    getProtocolReceipt(recipientId), getSedexReceipt(recipientId));
            transitionName = "failed";
        }

        getLog().debug("take transition {0}, sedexReceipt {1}, protocolReceipt {2}",
                transitionName, getSedexReceipt(recipientId), getProtocolReceipt(recipientId));

        return transitionName;
	}
	
	/**
     * resets any errorText on starting
     * 
     */
    public void resetErrorText() {
        // The state is written back after the change so the cleared error text is stored in the
        // process.
        ProcessState state = getProcessState();
        state.setErrorText(null);
        setProcessState(state);
    }
    
    private boolean hasProtocolReceipt(String recipientId) {
        return getProtocolReceipt(recipientId) != null;
    }

    private boolean hasSedexReceipt(String recipientId) {
        return getSedexReceipt(recipientId) != null;
    }
    
    @Override
	public void init(ExecutionContext ctx) {
		executionContext = ctx;
	}
}
