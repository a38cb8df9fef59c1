/*
 * Shared base for jBPM action handlers. It binds to one ExecutionContext, reads and writes the
 * ProcessState process variable through it, and looks up Seam components by name on each call.
 * init must set the execution context before any other method is used, because getProcessState,
 * getSedexId and getDomain all read it. Receipts are kept in ProcessState per recipient as a pair:
 * the protocol file first and the sedex receipt second. The helpers read that pair, delete the
 * sedex file, or add the receipt to a zipped message for send processes when the directory
 * settings ask for it.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.bpm.util.JBPMHelper;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageProcessConfiguration;
import ch.admin.smclient.service.MessageValidator;
import ch.admin.smclient.service.RepositoryVersionInfo;
import ch.admin.smclient.service.postfach.MailboxService;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public abstract class AbstractBpmAction {

    /**
     * Seam injects this from the business-process scope when it is present and outjects it back
     * after the call, but getProcessState below overwrites it from the execution context.
     */
    @In(required = false, scope = ScopeType.BUSINESS_PROCESS)
    @Out(scope = ScopeType.BUSINESS_PROCESS)
    ProcessState processState;

    /**
     * Name of the process variable that holds the recipient id used as the key into ProcessState.
     */
    protected static final String RECIPIENT_ID_VAR = "recipientId";

    /**
     * Filled lazily by getLog with a logger for the runtime subclass.
     */
    Log log;

    /**
     * Set by init through setExecutionContext and null until then, so every accessor below
     * dereferences it only after init.
     */
    protected ExecutionContext executionContext;

    public abstract void init(ExecutionContext ctx);

    /**
     * Re-reads the state from the execution context on each call and caches it in the field.
     */
    public ProcessState getProcessState() {
        processState = JBPMHelper.getProcessState(executionContext);
        return processState;
    }
    
    /**
     * Stores the state as the processState variable of the execution context; removeSedexReceipt
     * uses it to write back the changed pair.
     */
    public void setProcessState(ProcessState processState) {
        this.processState = processState;
        executionContext.setVariable("processState", this.processState);
    }

    /**
     * The process instance key is used as the sedex id for repository and directory lookups.
     */
    public String getSedexId() {
        return executionContext.getProcessInstance().getKey();
    }

    /**
     * Logs which repository version applies to this sedex id before it returns the validator.
     */
    MessageValidator getMessageValidator() {
        getLog().info("i-0130 | using repository: {0}", ((RepositoryVersionInfo) Component.getInstance("repositoryVersionInfo"))
                .getVersionName(getSedexId()));

        return (MessageValidator) Component.getInstance("messageValidator");
    }

    protected MailboxService getMailboxService() {
        return (MailboxService) Component.getInstance("mailboxService");
    }

    protected ProcessBroker getProcessBroker() {
        return (ProcessBroker) Component.getInstance("processBroker");
    }

    protected DirectoryRepository getDirectoryRepository() {
        return (DirectoryRepository) Component.getInstance("directoryRepository");
    }

    FileRepository getFileRepository() {
        return (FileRepository) Component.getInstance("fileRepository");
    }

    /**
     * Maps the process definition name to DomainParameters and looks the domain up by that
     * parameter's name.
     */
    protected Domain getDomain() {

        ProcessInstance pi = executionContext.getProcessInstance();
        String name = pi.getProcessDefinition().getName();
        DomainParameters domainParams = DomainParameters.valueOfProcessName(name);
        return getDomainRepository().findByName(domainParams.getName());
    }

    MessageProcessConfiguration getMessageProcessConfiguration() {
        return (MessageProcessConfiguration) Component.getInstance("messageProcessConfiguration");
    }

    DomainRepository getDomainRepository() {
        return (DomainRepository) Component.getInstance("domainRepository");
    }

    /**
     * Second element of the recipient's receipt pair, or null when no pair is stored.
     */
    protected File getSedexReceipt(String recipientId) {
        Pair<File, File> pair = getProcessState().getProtocolReceipt(recipientId);
        return pair != null ? pair.getSecond() : null;
    }

    /**
     * First element of the same pair, or null when no pair is stored.
     */
    protected File getProtocolReceipt(String recipientId) {
        Pair<File, File> pair = getProcessState().getProtocolReceipt(recipientId);

        return pair != null ? pair.getFirst() : null;
    }

    /**
     * Deletes the sedex receipt file if it exists, then stores a pair that keeps the protocol
     * receipt and sets the sedex side to null, so later getSedexReceipt calls return null for this
     * recipient.
     */
    void removeSedexReceipt(String recipientId) {

        ProcessState state = getProcessState();
        File protocolReceipt = getProtocolReceipt(recipientId);
        File sedexReceipt = getSedexReceipt(recipientId);
        if (sedexReceipt != null && sedexReceipt.exists()) {
            sedexReceipt.delete();
        }
        state.addProtocolReceipt(recipientId, new Pair<File, File>(protocolReceipt, null));

        setProcessState(state);

    }

    /**
     * Merges the sedex receipt into the message through the validator only when
     * shouldAddSedexReceiptToMessage agrees. If the message or the receipt file is missing, this
     * is only logged. The result argument affects only log output.
     */
    void addReceiptToMessageIfNeeded(ExecutionContext executionContext, String recipientId, String result) throws IOException {
        ProcessState state = getProcessState();
        File receipt = getSedexReceipt(recipientId);
        File messageLocation = state.getMessage(recipientId).getMessageLocation();
        boolean shouldAddSedexReceiptToMessage = shouldAddSedexReceiptToMessage(executionContext, messageLocation);

        if (shouldAddSedexReceiptToMessage) {
            if (messageLocation.exists() && receipt != null && receipt.exists()) {
                getMessageValidator().addProtocolRecieptToMessage(
                        messageLocation,
                        receipt);
            } else {
                getLog().info("invalid receipt {0} can't be added to the message. Receipt not found", receipt);
            }
        }
        if (shouldAddSedexReceiptToMessage && !messageLocation.getName().endsWith(".zip")) {
            getLog().info("Can't add receipt to non-zip message");
            if (result.equalsIgnoreCase("invalid")) {
                getLog().info("invalid receipt: {0}", FileUtils.readFileToString(getSedexReceipt(recipientId)));
            }
        }

    }

    /**
     * All three must hold: the directory setting for this sedex id and domain, a process
     * definition name containing "send", and a message file name ending in ".zip".
     */
    private boolean shouldAddSedexReceiptToMessage(ExecutionContext executionContext, File messageLocation) {

        boolean toAdd = getDirectoryRepository().getShouldSedexReceiptBeAdded(getSedexId(), getDomain());
        return toAdd && isSendProcess(executionContext) && messageLocation.getName().endsWith(".zip");

    }

    /**
     * This is a plain substring test, so a definition named "sedex-send" returns true.
     */
    boolean isSendProcess(ExecutionContext ctx) {
        return ctx.getProcessDefinition().getName().contains("send");
    }

    /**
     * Creates the logger on first use.
     */
    protected Log getLog() {
        if (log == null) {
            log = Logging.getLog(getClass());
        }
        return log;
    }

    /**
     * sets the execution context.
     */
    public void setExecutionContext(ExecutionContext executionContext) {
        // init calls this, and the context is kept until the next call.
        this.executionContext = executionContext;
    }
}
