/*
 * Runs as a jBPM action that opens the current recipient's zipped message file, finds the root
 * message XML entries and copies the first known sub-message type onto the Message. Unless the
 * configured type is one of the two ECH0058V4 send/received types, it persists one
 * GroupedMessageAudit per such entry, linking the outer message to the internal message id. If the
 * zip cannot be opened and the node has more than one leaving transition, control leaves by the
 * "invalid" transition instead of throwing. init stores the execution context before the process
 * state is read.
 */
package ch.admin.smclient.bpm.ech58v4;

import ch.admin.smclient.bpm.AbstractBpmAction;
import ch.admin.smclient.bpm.ProcessState;
import ch.admin.smclient.bpm.ValidateMessageDecision;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.MessageContentHandler;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.StatusCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.jboss.seam.transaction.Transaction;
import org.jboss.seam.transaction.UserTransaction;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Will store the GroupedMessageAudit for each internal message of the message file.
 *
 */
public class BindMessageAction extends AbstractBpmAction implements ActionHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Transition taken when the message file cannot be opened as a zip; the process node must
     * define a transition with exactly this name for that path to work.
     */
    private static final String INVALID_TRANSITION_NAME = "invalid";

    @SuppressWarnings("unused")
    String message;
    /**
     * Name of a ValidateMessageDecision.MessageType constant, resolved with valueOf in execute; an
     * unknown or null value throws there.
     */
    protected String type;

    @Override
    public void execute(ExecutionContext context) throws Exception {
        getLog().debug("Start binding messages");
        init(context);
        String recipientId = (String) context.getVariable("recipientId");
        ProcessState state = getProcessState();
        Message message = state.getMessage(recipientId);
        // Resolved before the zip is opened, so a misconfigured type fails before any file access.
        ValidateMessageDecision.MessageType ft = ValidateMessageDecision.MessageType.valueOf(type);
        File messageLocation = message.getMessageLocation();

        ZipFile zip = openZipFile(messageLocation, context);
        try {
            // A null zip means openZipFile has already moved the token along the invalid
            // transition, so nothing else may be done here.
            if (zip == null) {
                return;
            }
            Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry messageEntry = entries.nextElement();
                // only root message and not attachment messages
                if (isMessageXml(messageEntry)) {
                    InputStream is = zip.getInputStream(messageEntry);
                    try {
                        // internal message
                        MessageContentHandler internalContent = new MessageContentHandler(zip, messageEntry);
                        // Once a sub-message type is set, later entries do not overwrite it.
                        if (message.getSubMessageType() == null) {
                            message.setSubMessageType(internalContent.getSubMessageType());
                        }
                        // For the two send/received types the loop stops after the first message
                        // entry, so only the sub-message type is recorded and no audits are
                        // written.
                        if (!groupedMessageAuditRequired(ft)) {
                            break;
                        }
                        // Store the grouped message audit
                        UserTransaction transaction = Transaction.instance();
                        // True only when this action began the transaction itself; a transaction
                        // that was already active is joined and left for its owner to commit or
                        // roll back.
                        boolean handleTransaction = false;
                        boolean persisted = false;
                        try {
                            // Handle transaction
                            if (!transaction.isActiveOrMarkedRollback()) {
                                transaction.begin();
                                handleTransaction = true;
                            }

                            GroupedMessageAudit groupedMessageAudit = new GroupedMessageAudit(message,
                                    internalContent.getMessageId());
                            MessageRepository.instance().persist(groupedMessageAudit);
                            persisted = true;

                        } finally {
                            if (handleTransaction) {
                                try {
                                    // Commits only if persist returned normally; if persist threw,
                                    // the rollback branch runs here and that exception still
                                    // propagates afterwards.
                                    if (persisted && transaction.isActive()) {
                                        transaction.commit();
                                    } else if (transaction.isActiveOrMarkedRollback()) {
                                        transaction.rollback();
                                    }
                                } catch (Exception e) {
                                    // Commit or rollback failures are logged, not rethrown, so the
                                    // loop goes on with the next entry.
                                    getLog().error("e-0504 | Could not store GroupedMessageAudit for internal message id {0}.", e,
                                            internalContent.getMessageId());
                                    try {
                                        if (!transaction.isCommitted()) {
                                            transaction.rollback();
                                        }
                                    } catch (Exception e1) {
                                        getLog().error("Could not rollback transaction", e1);
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // An IOException while reading one entry is logged and that entry is
                        // skipped; the remaining entries are still processed.
                        getLog().error("e-0504 | Could not store GroupedMessageAudit for message {0}.", messageEntry.getName());
                    } finally {
                        IOUtils.closeQuietly(is);
                        is = null;
                    }
                }
            }
        } finally {
            ZipFile.closeQuietly(zip);
        }
    }

    private boolean groupedMessageAuditRequired(ValidateMessageDecision.MessageType ft) {
        // True for every message type except ECH0058V4_SEND and ECH0058V4_RECEIVED.
        return !(ValidateMessageDecision.MessageType.ECH0058V4_SEND.equals(ft)
                || ValidateMessageDecision.MessageType.ECH0058V4_RECEIVED.equals(ft));
    }

    /**
     * The name must start with the MESSAGE_XML_NAME base name, so entries inside any subfolder
     * fail the prefix test, and it must end with that type's extension; names containing
     * "attachments" anywhere and directory entries are rejected as well.
     */
    private boolean isMessageXml(ZipArchiveEntry messageEntry) {
        boolean isXml = messageEntry.getName().endsWith(StatusCode.MessageType.MESSAGE_XML_NAME.getExtension());
        boolean isRoot = !messageEntry.getName().contains("attachments");
        boolean isMessage = messageEntry.getName().startsWith(StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix());
        return isXml && isRoot && isMessage && !messageEntry.isDirectory();
    }

    private ZipFile openZipFile(File messageLocation, ExecutionContext context) throws IOException {
        try {
            return new ZipFile(messageLocation);
        } catch (IOException e) {
            // leave by the invalid transition if the node offers more than one
            Map<String, Transition> leavingTransitionsMap = context.getNode().getLeavingTransitionsMap();
            // With only one leaving transition there is no alternative path, so the IOException is
            // rethrown to the caller.
            if (leavingTransitionsMap.size() > 1) {
                context.leaveNode(INVALID_TRANSITION_NAME);
                return null;
            }
            throw e;
        }
    }

    @Override
    public void init(ExecutionContext ctx) {
        executionContext = ctx;
    }

}
