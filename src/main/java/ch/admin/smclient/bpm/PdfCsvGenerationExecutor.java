/*
 * JMS executor that generates the PDF and CSV for a message once its process waits at the "send
 * event pdf generation" node. It runs under a Seam user transaction. The message is parsed, marked
 * AWAIT_PDF_GENERATION and committed before generation starts, so that state is stored even if
 * generation fails later. A token at any other node only produces a warning. After the node check,
 * a "valid" result for ResultExecutor is sent back on JMS whether the work succeeded or was rolled
 * back.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.bpm.util.JBPMHelper;
import ch.admin.smclient.bpm.util.MessageParser;
import ch.admin.smclient.jms.JMSService;
import ch.admin.smclient.jms.executor.AbstractStringMessageExecutor;
import ch.admin.smclient.jms.impl.StringMessage;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.CSVGenerator;
import ch.admin.smclient.service.PDFGenerator;
import ch.admin.smclient.service.exceptions.MessageTooBigException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import org.jboss.seam.Component;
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

/**
 * Create PDF and CSV of Message.
 *
 */
@Name("PdfCsvGenerationExecutor")
@Scope(ScopeType.EVENT)
@AutoCreate
public class PdfCsvGenerationExecutor extends AbstractStringMessageExecutor {

    /**
     * Node name the token must be at; it is also passed as the expected node in the result
     * message.
     */
    private static final String EXPECTED_NODE_NAME = "send event pdf generation";
    private final Log log = Logging.getLog(PdfCsvGenerationExecutor.class);
    @In("ch.admin.smclient.jms.impl.HornetQServiceImpl")
    private JMSService jmsService;

    @Override
    public void execute(StringMessage stringMessage) throws Exception {
        // Both values are parsed before the try block, so a non-numeric id or an unknown usecase
        // makes execute throw without sending any result.
        Long processInstanceId = Long.valueOf(stringMessage.getId());
        Usecase type = Usecase.valueOf(stringMessage.getType());
        log.debug("PDF generation {0} message for process instance id: {1}", type, processInstanceId);
        UserTransaction transaction = Transaction.instance();
        try {
            initTransaction(transaction);
            if (isCorrectNode(processInstanceId, stringMessage.getTokenPath(), EXPECTED_NODE_NAME)) {
                handleCorrectNode(processInstanceId, stringMessage, transaction);
            } else {
                handleIncorrectNode(processInstanceId, stringMessage.getTokenPath());
            }

        } catch (Exception e) {
            // The return still runs the finally block, so a result message is sent after a
            // rollback too.
            rollbackTransaction(processInstanceId, transaction, e);
            return;
        } finally {
            try {
                // Commits only a transaction that is still open, such as after the incorrect-node
                // path; handleCorrectNode normally leaves none open.
                if (transaction != null && transaction.isActive()) {
                    transaction.commit();
                }
            } catch (Exception e) {
                rollbackTransaction(processInstanceId, transaction, e);
            }
            StringMessage response = prepareJMSMessage(processInstanceId, stringMessage.getTokenPath(), "ResultExecutor",
                    "valid", EXPECTED_NODE_NAME);
            jmsService.sendResultMessage(response);
        }
    }

    /**
     * Generation runs between transactions. The first commit ends the transaction started in
     * execute, and only a MessageTooBigException opens a new one to store its short text as the
     * process error text.
     */
    private void handleCorrectNode(Long processInstanceId, StringMessage stringMessage, UserTransaction transaction) throws RollbackException, HeuristicMixedException,
            HeuristicRollbackException, SystemException, Exception {
        Message message = null;

        ExecutionContext executionContext = JBPMHelper.getExecutionContext(processInstanceId, stringMessage.getTokenPath());
        Usecase type = Usecase.valueOf(stringMessage.getType());

        message = JBPMHelper.getMessage(executionContext);
        // parse message
        message = MessageParser.parseMessage(message, executionContext);

        JBPMHelper.updateMessageState(Message.MessageState.AWAIT_PDF_GENERATION, executionContext);
        transaction.commit();

        try {
            // generate PDF
            PDFGenerator pdfGenerator = getPDFGenerator();
            pdfGenerator.generatePDF(message, type);
        } catch (MessageTooBigException e) {
            initTransaction(transaction);
            ProcessState state = JBPMHelper.getProcessState(executionContext);
            state.setErrorText(e.getShortMessage());
            log.info(e.getMessage());
            executionContext.setVariable("processState", state);
            transaction.commit();
        }
        log.debug("PDF generation {0} message {2} done for process instance id: {1} it is vaild", type, processInstanceId, message.getMessageId());

        // generate CSV
        CSVGenerator csvGenerator = getCSVGenerator();
        csvGenerator.generateCSV(message, type);

        log.debug("CSV generation {0} message {2} done for process instance id: {1} it is vaild", type, processInstanceId, message.getMessageId());
    }

    /**
     * Reads the message only to name it in the warning; nothing in the process is changed.
     */
    private void handleIncorrectNode(Long processInstanceId, String tokenPath) {
        String currentTokenName = getCurrentTokenName(processInstanceId);
        ProcessInstance processInstance = getJbpmContext().getProcessInstance(processInstanceId);
        Token token = processInstance.findToken(tokenPath);
        ExecutionContext executionContext = new ExecutionContext(token);
        Message message = JBPMHelper.getMessage(executionContext);
        String messageId = message != null ? message.getMessageId() : "Unknown";
        log.warn(
                "w-0502 | Process is in state {0} but should be in {1}. JMS message for {2} will be ignored",
                currentTokenName, EXPECTED_NODE_NAME, messageId);
    }

    private PDFGenerator getPDFGenerator() {
        return (PDFGenerator) Component.getInstance("pdfGenerator");
    }

    private CSVGenerator getCSVGenerator() {
        return (CSVGenerator) Component.getInstance("csvGenerator");
    }
}
