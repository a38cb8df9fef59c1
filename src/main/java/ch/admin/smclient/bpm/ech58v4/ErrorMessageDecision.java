/*
 * Acts as a jBPM decision that reports whether the first message in the process state is an error
 * message, returning "true" or "false" as the transition name. The check reads the message class
 * from the envelope file next to the message and treats a class containing "3" as an error; when
 * there is no envelope, it falls back to testing whether the action contains "8". For an error,
 * the zip is scanned for error XML entries outside attachments. Each entry is parsed as a receipt,
 * and its shortened error text is written onto the matching stored GroupedMessageAudit. Read
 * failures during that update are only logged, so the decision still returns.
 */
package ch.admin.smclient.bpm.ech58v4;

import ch.admin.smclient.bpm.AbstractBpmAction;
import ch.admin.smclient.bpm.util.JBPMHelper;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.service.StatusCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.DecisionHandler;

public class ErrorMessageDecision extends AbstractBpmAction implements DecisionHandler {

    private static final long serialVersionUID = 7073203381749445944L;

    @Override
    public String decide(ExecutionContext executionContext) throws Exception {
        init(executionContext);

        boolean isError = false;
        // Uses whichever message the map's iterator yields first; an empty map throws
        // NoSuchElementException.
        Message message = getProcessState().getMessages().values().iterator().next();
        isError = checkIfMessageIsAnErrorMessage(message);
        // TODO evaluate if more differentiated approach is necessary
        return convertToTransitionName(isError);
    }

    private boolean checkIfMessageIsAnErrorMessage(Message message) throws IOException {
        File envlFile = MessageHandler.createEnvelopeFileLocation(message.getMessageLocation());

        // A Boolean rather than a boolean, so null can signal that no envelope file was found and
        // the fallback below must run.
        Boolean isError = null;

        if (envlFile.exists()) {
            String messageClass = MessageHandler.getMessageClass(envlFile);

            FileInputStream is = null;
            // StringUtils.contains returns false for a null message class, so an envelope without
            // a class counts as no error.
            isError = StringUtils.contains(messageClass, "3");
        }

        // Reached only when the envelope file is missing; a null action yields false.
        if (isError == null) { // no envelope file
            // fallback: check action
            isError = StringUtils.contains(message.getAction(), "8");
        }

        // The audit update runs only for errors, and its own failures never change the returned
        // result.
        if (isError) {
            updateGroupedMessageAudit(message.getMessageLocation(), message);
        }
        return isError;
    }

    private void updateGroupedMessageAudit(File messageLocation, Message mainMessage) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(messageLocation);
            Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                // Matches entries whose names start with the ERROR_XML_NAME base name and skips
                // anything under attachments.
                if (entry.getName().startsWith(StatusCode.MessageType.ERROR_XML_NAME.getFileNameNoSuffix())
                        && !entry.getName().contains("attachments")) {

                    // internal message
                    InputStream is = zip.getInputStream(entry);
                    Message parseReceipt;
                    try {
                        // The entry stream is closed in the finally block even if parsing the
                        // receipt throws.
                        parseReceipt = JBPMHelper.getMessageHandler().parseReceipt(is, messageLocation);
                    } finally {
                        is.close();
                        is = null;
                    }
                    if (parseReceipt != null) {
                        // Loading existing grouped MessageAudit
                        GroupedMessageAudit groupedMessageAudit = JBPMHelper.getMessageRepository()
                                .getGroupedMessageAuditByMsgAndInternalMessageId(mainMessage.getReferenceMessageId(),
                                        parseReceipt.getMessageId());

                        String errorMessage = MessageParser.getErrorMessage(parseReceipt.getParsedDocument());
                        // Longer texts are cut to 250 characters ending in "...", so a
                        // 300-character error becomes 247 characters plus the ellipsis.
                        groupedMessageAudit.setErrorText(StringUtils.abbreviate(errorMessage, 250));
                        // store the updated audit
                        JBPMHelper.getMessageRepository().persist(groupedMessageAudit);
                    }
                }
            }
        } catch (IOException e) {
            getLog().error("{0}: error while reading errors xml", e,
                    this.getClass().getSimpleName());
            // do not fail -> error only logged
        } finally {
            ZipFile.closeQuietly(zip);
        }
    }

    @Override
    public void init(ExecutionContext ctx) {
        executionContext = ctx;
    }

    private static String convertToTransitionName(boolean isError) {
        // Maps true to "true" and false to "false", so the decision node's leaving transitions
        // must carry those two names.
        return String.valueOf(isError);
    }
}
