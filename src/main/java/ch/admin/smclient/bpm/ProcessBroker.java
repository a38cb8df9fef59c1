/*
 * Starts and advances jBPM process instances for message files that are sent or received, and
 * keeps a mapping from message identifiers to process instance ids. The public entry points move
 * the incoming file into a fresh temp directory and parse it through MessageHandler. They then
 * either start a new instance that holds a ProcessState (temp directory plus messages keyed by
 * recipient) or, for protocol receipts, hand the receipt to the instance that is waiting for it.
 * The processMap field is a lazily loaded cache of the ProcessMapping table; it is set to null
 * whenever it may be stale, so the next getProcessMap call reloads it. A receipt only signals a
 * token that sits in a State node, after the receipt file has been moved into the process temp
 * directory and recorded in ProcessState.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.MessageIdentifier;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.model.ProcessMapping;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageParserFactory;
import ch.admin.smclient.service.MessageProducer;
import ch.admin.smclient.service.ProcessMappingRepository;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.TransactionPropagationType;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;
import org.jbpm.JbpmContext;
import org.jbpm.db.GraphSession;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.State;

@Name("processBroker")
@AutoCreate
public class ProcessBroker {

    /**
     * Extension that renameFile gives a received file before it is moved; moveToTemp puts the
     * original extension back into the name of the copy.
     */
    public static final String RENAMED_EXT = ".smc";
    /**
     * Prefix of the file names built by moveToTemp and createSubFoldersForRecipients.
     */
    static final String DATA_FILE_PREFIX = "data_";

    /**
     * Context variable under which each process instance stores its ProcessState; ProcessCleaner
     * reads the same key to find the temp directory to delete.
     */
    public static final String PROCESSSTATE_KEY = "processState";
    /**
     * Source of the random number that makes each temp data file name distinct.
     */
    private static final SecureRandom random = new SecureRandom();


    private static Log LOG = Logging.getLog(ProcessBroker.class);

    @In
    MessageHandler messageHandler;

    @In
    JbpmContext jbpmContext;

    @In
    ProcessMappingRepository processMappingRepository;

    @In
    FileRepository fileRepository;

    @In
    DirectoryRepository directoryRepository;

    /**
     * Injected from and outjected to the Seam context, so the cache can outlive a single call;
     * null means "not loaded", and getProcessMap fills it from the repository on the next access.
     */
    @SuppressWarnings("unchecked")
    @Out(required = false)
    @In(required = false)
    private HashMap<MessageIdentifier, Long> processMap;

    @Transactional(TransactionPropagationType.REQUIRED)
    public void startSendProcess(String sedexId, File zipFile, String processName)
            throws IOException {
        File messageLocation;
        try {
            String ext = FilenameUtils.getExtension(zipFile.getName());
            // The file is copied and then deleted here, so after this line only messageLocation
            // holds the data.
            messageLocation = moveToTemp(sedexId, processName, zipFile, ext);
        } catch (IOException e) {
            // something is wrong with the message...
            // TODO: should we put the message into 0-sedex-0-temp ?
            LOG.debug("Unable to read message {0}", e, zipFile);
            // An unreadable file is only logged at debug level, and no process is started for it.
            return;
        }
        Map<String, Message> messages = messageHandler.parseMessageToSend(messageLocation, processName);
        DomainParameters domainParameters = DomainParameters.valueOfProcessName(processName);

        if (domainParameters == DomainParameters.ELM) {
            // Wenn es ELM ist, dann wird ein Protokoll vom Senden des Bestellbogens verschickt
            // Somit muss die Mandantenid vom Aufrufer benutzt werden.
            Message firstMsg = (Message) CollectionUtils.get(messages.values(), 0);
            // For ELM the caller's sedexId replaces the sender id of the first message, because
            // the protocol of the order form is sent under the caller's mandant.
            firstMsg.setSenderId(sedexId);
        }


        // This will create the directory "0-sedex-0-temp/receiveEschKg-clientId/123sedexId/123456
        createSubFoldersForRecipients(sedexId, messages);
        // The first message the map yields decides the recipient and the mandant for the whole
        // process; createSubFoldersForRecipients has already set its mandant to sedexId.
        Message message = messages.values().iterator().next();

        Map<String, Object> initialVar = new HashMap<String, Object>(2);
        initialVar.put("originalFileName", zipFile.getName());
        // Original name and directory are captured before moveToTemp deletes the source, so the
        // process can refer back to where the file came from.
        initialVar.put("originalFilePath", zipFile.getParentFile().getAbsolutePath());
        if (domainParameters == DomainParameters.ESCHKG) {
            initialVar.put("eschkg-originalFileName", zipFile.getName());

        }

        final ProcessInstance instance = startProcess(processName, messages, messageLocation.getParentFile(), message.getRecipientId(),
                message.getMandant(), initialVar);
        final MessageIdentifier mi = new MessageIdentifier(message.getMessageId(), sedexId, processName);

        // startProcess already registered this mapping, but registerProcess only updates the cache
        // when it is loaded; going through getProcessMap loads it first, so the new entry is
        // always present in memory.
        getProcessMap().put(mi, instance.getId());
    }


    @Transactional(TransactionPropagationType.REQUIRED)
    public void startReceiveProcess(String sedexId, File zipFile, DomainParameters domainParameters)
            throws IOException {
        // The file may already be gone, for example if another run picked it up first.
        if (!zipFile.exists()) {
            // nothing to do if the file is no longer there
            return;
        }

        Map<String, Object> initialVar = new HashMap<String, Object>(2);
        initialVar.put("originalFileName", zipFile.getName());
        initialVar.put("originalFilePath", zipFile.getParentFile().getAbsolutePath());
        if (domainParameters == DomainParameters.ESCHKG) {
            initialVar.put("eschkg-originalFileName", zipFile.getName());
        }

        // The extension is read before renaming so that undoFileRenaming can restore it if the
        // move fails.
        String ext = FilenameUtils.getExtension(zipFile.getName());
        try {
            // renameFile returns the unchanged file when the rename fails, so moveToTemp still
            // runs with the original name.
            zipFile = renameFile(zipFile);
            zipFile = moveToTemp(sedexId, domainParameters.getReceiveProcessName(), zipFile, ext);
        } catch (IOException e) {
            // something is wrong with the message...
            // TODO: should we put the message into 0-sedex-0-temp ?
            LOG.debug("Unable to read message {0}", e, zipFile);
            // Reached when moveToTemp throws; zipFile still points to the renamed file in the
            // source directory, and this restores its extension so that a later run sees the
            // original name again.
            undoFileRenaming(zipFile, ext);
            return;
        }

        Message message = null;

        try {
            message = messageHandler.parseReceivedMessage(zipFile,
                    domainParameters.getReceiveProcessName());
        } catch (IOException e) {
            // maybe header xml is missing .. this can happen if envelope arrives before message
            LOG.debug("unable to parse message {0} cause: {1} (maybe header.xml is missing). try with envlope", zipFile, e.getMessage());

            // Fallback for a message whose header is missing: the envelope next to the data file
            // is parsed instead.
            File envl = MessageHandler.createEnvelopeFileLocation(zipFile);
            try {
                message = messageHandler.parseEnvelope(envl);
            } catch (IOException ioe) {
                // maybe envlope is missing too.. now we have to give up
                LOG.debug("unable to parse envlope {0} cause: {1}", envl, ioe.getMessage());
                // When the envelope also fails, the original parse exception is rethrown, not the
                // envelope's.
                throw e;
            }


        }
        // the recipient is the logged in client
        message.setRecipientId(sedexId);
        // Both recipient and mandant are forced to the receiving client, whatever the message
        // itself says.
        message.setMandant(new Mandant(sedexId));

        if (isProtocolReceipt(message, domainParameters)) {
            // an empty process map is reloaded
            if(processMap != null && processMap.isEmpty()) {
                processMap = null;
            }
            // A protocol receipt is routed to the send process that is waiting for it, with the
            // sender id used to pick the forked token.
            continueProcess(message, message.getSenderId(), domainParameters.getSendProcessName());
        } else {
            // neuer Prozess wird erstellt
            Map<String, Message> messages = new HashMap<String, Message>();
            // Any other received message starts a new receive process, with the sender id as the
            // only key in the message map.
            messages.put(message.getSenderId(), message);
            startProcess(domainParameters.getReceiveProcessName(), messages, zipFile
                    .getParentFile(), message.getSenderId(), message.getMandant(), initialVar);
        }
    }

    private boolean isProtocolReceipt(Message message, DomainParameters domainParameters) {
        // The producer for the receive process name decides whether the message is a protocol
        // receipt.
        MessageProducer messageProducer = MessageParserFactory.getInstance(domainParameters.getReceiveProcessName());
        return messageProducer.isProtocolReceipt(message);
    }

    @Transactional(TransactionPropagationType.REQUIRED)
    public void continueProcess(String sedexId, File file, String processName) throws IOException {
        Message message = messageHandler.parseReceipt(file);
        message.setMandant(new Mandant(sedexId));

        // get the correct process name with the help of the processMapping
        List<String> ids = new ArrayList<String>();
        ids.add(message.getMessageId());
        // Finds the stored mappings for the receipt's message id, so that the process name
        // actually registered is used instead of the caller's guess.
        List<ProcessMapping> mappings = processMappingRepository.findByMessageIds(ids);

        String correctProcessName = processName;
        // With exactly one mapping its name is taken as is; with several, the last one whose name
        // contains processName wins (names "sendA" and "sendB" with processName "B" give "sendB");
        // with none, processName is kept.
        if (mappings.size() == 1) {
            correctProcessName = mappings.get(0).getProcessName();
        } else {
            for (ProcessMapping processMapping : mappings) {
                if (processMapping.getProcessName().contains(processName)) {
                    correctProcessName = processMapping.getProcessName();
                }
            }
        }

        continueProcess(message, message.getRecipientId(), correctProcessName);
    }

    @SuppressWarnings("unchecked")
    public HashMap<MessageIdentifier, Long> getProcessMap() {
        // Loaded only once per null state; if two mappings share an identifier, the later row
        // overwrites the earlier one.
        if(processMap == null) {
            processMap = new HashMap<MessageIdentifier, Long>();
            final List<ProcessMapping> processMappings = processMappingRepository.findAll();
            for(ProcessMapping processMapping : processMappings) {
                processMap.put(processMapping.getMessageIdentifier(), processMapping.getProcessId());
            }    
        }
        return processMap;
    }

    @SuppressWarnings("unchecked")
    public void registerProcess(String messageId, String sedexId, Long processId, String processName) {
        // A null message id saves nothing.
        if (messageId != null) {
            final MessageIdentifier mi = new MessageIdentifier(messageId, sedexId, processName);
            processMappingRepository.save(new ProcessMapping(mi, processId, processName));
            // A null cache is left alone because getProcessMap rebuilds it from the repository
            // when it is next needed.
            if(processMap != null) {
                processMap.put(mi, processId);
            }    
        }
    }

    @SuppressWarnings("unchecked")
    public void cancelProcess(String messageId, String sedexId, String processName) {

        List<String> ids = new ArrayList<String>(1);
        ids.add(messageId);

        List<ProcessMapping> byMessageIds = processMappingRepository.findByMessageIds(ids);
        // Every mapping found for the id is cancelled, even when it belongs to a different process
        // name or sedexId.
        if (byMessageIds.size() > 1) {
            LOG.warn("More than one process will be canceled (messageId was {0})", messageId);
        }
        Long processId;
        for (ProcessMapping processMapping : byMessageIds) {
            processId = processMapping.getProcessId();

            GraphSession graphSession = jbpmContext.getGraphSession();
            ProcessInstance processInstance = graphSession.loadProcessInstance(processId);
            // The instance is ended before deletion; the mapping rows and cache entries are not
            // touched here.
            processInstance.end();
            graphSession.deleteProcessInstance(processInstance, true, true);
        }
    }

    private void continueProcess(Message message, String recipientId, String processName)
            throws IOException {
        File file = message.getMessageLocation();
        LOG.info("continuing process... {0}", message.getReferenceMessageId());
        // Default transition; only an ELM receipt found under the adapter's failed-to-transmit
        // directory switches to "failed".
        String nextTransitionName = "next";
        String failedTransitionName = "failed";
        DomainParameters domParam = DomainParameters.valueOfProcessName(processName);
        Domain domain = DomainRepository.instance().findByName(domParam.getName());
        if (domParam == DomainParameters.ELM) {
            if (file.getAbsolutePath().contains(directoryRepository.getAdapterFailedToTransmit(message.getMandant().getSedexId(),
                    domain).getAbsolutePath())) {
                nextTransitionName = failedTransitionName;
            }
        }
        final MessageIdentifier mi
                = new MessageIdentifier(message.getReferenceMessageId(), message.getMandant().getSedexId(), processName);

        Long processId = getProcessMap().get(mi);
        ProcessInstance processInstance =
                (processId != null) ? jbpmContext.getProcessInstanceForUpdate(processId) : null;
        if (processInstance == null && processId != null) {
            // A cached id whose instance no longer loads means the cache is out of date; dropping
            // it forces a reload on the next lookup.
            processId = null;
            //the processMap is outdated and will be refreshed
            processMap = null;
        }

        // Without a live process the receipt is deleted, so it is not picked up again.
        if (processId == null || processInstance.hasEnded()) {
            if (processId == null) {
                LOG.info(
                        "i-0110 | The process for message with id {0} (mandant: {1}, process: {2}) was not found! -- protocol receipt "
                                + "ignored...", message.getReferenceMessageId(), message.getMandant().getSedexId(), processName);
            } else {
                LOG.info("i-0111 | The process for message with id {0} has already ended! -- cause is probably because you put in the same message twice", message.getReferenceMessageId());
            }

            // no running process for this receipt: delete the file
            file.delete();
            return;
        }

        // A forked process keeps one child token per recipient under the path
        // "/foreach.<recipientId>"; otherwise the root token carries the state.
        Token token = processInstance.findToken("/foreach." + recipientId);
        if (token != null) {
            LOG.debug("continuing forked process for recipientId {0}", recipientId);
        } else {
            token = processInstance.getRootToken();
        }

        // Returning here leaves the file in place, so the same receipt is tried again on a later
        // run.
        if (!this.isState(token.getNode())) {
            // we only allow state nodes. all others like join are processed later.
            LOG.debug("Process is still running. {0} will be picked up next time", file);
            return;
        }

        // get Protocol receipt informations
        final ProcessState state = (ProcessState) processInstance.getContextInstance().getVariable(PROCESSSTATE_KEY);
        final String baseName = FilenameUtils.getBaseName(file.getName());
        final String extension = FilenameUtils.getExtension(file.getName());

        /* Es kann nicht garantiert werden, dass kein duplicate Name zwischen recipient und anderen files im tempOrdner enthalten ist */
        File newLocation = new File(state.getTempDir(), baseName + "_" + recipientId + "." + extension);
        try {
            // delete the directories which were in the message
            File parentFile = file.getParentFile();

            // if the file is still busy (extracting/copying/unpacking) then wait and try again later
            if(!isFileWritable(file)) {
                return;
            }

            FileUtils.moveFile(file, newLocation);
            // Only a source directory whose path contains "receive" is removed after the move.
            if (parentFile.toString().contains("receive")) {
                FileUtils.deleteQuietly(parentFile);
            }
        } catch (IOException ioe) {
            LOG.warn("w-0209 unable to move file {0} to {1}, cause:", ioe, file, newLocation);

            // If the move failed and the file is still there, it is parked in the client's failed
            // directory under a free name.
            if (file.exists()) {

                File failedDir = directoryRepository.getSmclientFailed(message.getMandant().getSedexId());
                File failed = new File(failedDir, file.getName());
                int i = 0;
                while (failed.exists()) {
                    // in this case the file exists probably the user tries to manually put
                    // the file again into the fixit folder
                    failed = new File(failedDir, FilenameUtils.getBaseName(failed.getName()) + "_" + i + "." + FilenameUtils.getExtension(failed.getName()));
                    i++;
                }
                FileUtils.moveFile(file, failed);
                LOG.info("file causing problems moved to {0}", failed);
            }
            return;
        }

        if (!"0-sedex-0".equalsIgnoreCase(recipientId)) {
            // The receipt is recorded for this recipient only.
            updateState(recipientId, state, newLocation);
        } else {
            // this is the case when file is put by manually to the fixit directory
            Set<String> allRecipientsIds = state.getMessages().keySet();
            for (String msgRecipientId : allRecipientsIds) {
                // A file from recipient "0-sedex-0" is recorded as the receipt for every recipient
                // in the state.
                updateState(msgRecipientId, state, newLocation);
            }
        }

        // process is written to database when you set the variable in the contextinstance
        processInstance.getContextInstance().setVariable(PROCESSSTATE_KEY, state);
        // Signalled only after the updated state is stored, so the next node sees the new receipt.
        token.signal(nextTransitionName);
    }

    private boolean isState(Node node) {
        // A lazily loaded node is a Hibernate proxy, which never passes instanceof State; the real
        // object must be unwrapped first.
        if (node instanceof HibernateProxy) {
            LazyInitializer initializer = ((HibernateProxy) node).getHibernateLazyInitializer();
            node = (Node) initializer.getImplementation();
        }

        return node instanceof State;
    }

    private void updateState(String recipientId, ProcessState state, File receipt) {
        Pair<File, File> pair = state.getProtocolReceipt(recipientId);
        // The pair keeps the zip receipt in first and any other receipt in second, with the other
        // half left as it was: (null, x.xml) plus a.zip gives (a.zip, x.xml).
        if ("zip".equalsIgnoreCase(FilenameUtils.getExtension(receipt.getName()))) {
            state.addProtocolReceipt(recipientId, new Pair<File, File>(receipt,
                    pair != null ? pair.getSecond() : null));
        } else {
            state.addProtocolReceipt(recipientId, new Pair<File, File>(
                    pair != null ? pair.getFirst() : null, receipt));
        }
    }

    private File moveToTemp(final String sedexId, String processName, File zipFile, String ext)
            throws IOException {

        // create a new temp directory
        File dir = File.createTempFile(processName, zipFile.getName());
        dir.delete();

        // The random part is made non-negative with Math.abs; ELM names get an extra underscore
        // before the original name.
        final StringBuilder name = new StringBuilder(DATA_FILE_PREFIX + Math.abs(random.nextLong()));
        if (DomainParameters.valueOfProcessName(processName) == DomainParameters.ELM) {
            name.append("_");
        }
        // A name ending in .smc gets its original extension back, so the copy keeps the data
        // file's real type.
        if (zipFile.getName().endsWith(RENAMED_EXT)) {
            name.append(ZipTool.changeExtension(zipFile.getName(), "." + ext));
        } else {
            name.append(zipFile.getName());
        }

        File newLocation = new File(dir, name.toString());
        LOG.debug("Moving file from {0} to {1}", zipFile, newLocation);

        // The envelope is resolved from the data file's path and, if present, is copied next to
        // the new data file.
        File envl = MessageHandler.createEnvelopeFileLocation(zipFile);
        File newEnvlLocation = MessageHandler.createEnvelopeFileLocation(newLocation);
        FileUtils.copyFile(zipFile, newLocation);
        if (envl.exists()) {
            FileUtils.copyFile(envl, newEnvlLocation);
        }

        // delete the original envelope; when the mandant waits for envelopes
        // of a receive process it must exist
        final DomainParameters params = DomainParameters.valueOfProcessName(processName);
        // forceDelete throws when the file is missing, so a receive process that must wait for its
        // envelope fails the move until the envelope exists; in every other case a missing
        // envelope is ignored.
        if(params.getReceiveProcessName().equals(processName) && params.hasEnvelope()
                && fileRepository.getShouldWaitForEnvelope(sedexId)) {
            FileUtils.forceDelete(envl);
        } else {
            FileUtils.deleteQuietly(envl);
        }

        LOG.debug("starting {0} process for message \'{1}\'", processName, newLocation.getName());
        // The source is deleted only after both copies succeeded; a failure to delete also throws.
        FileUtils.forceDelete(zipFile);
        return newLocation;
    }

    private ProcessInstance startProcess(String processName, Map<String, Message> messages, File tmpDir,
                                         String recipientId, Mandant owner, Map<String, Object> initialVariables) throws IOException {
        Message message = messages.values().iterator().next();
        final ProcessState state = new ProcessState();
        // tmpDir is the directory that all later receipts of this process are moved into.
        state.setTempDir(tmpDir);
        state.setMessages(messages);

        // newProcessInstanceForUpdate behaves the same as startProcessInstanceById()
        // but additionally it locks the selected row. Used for strategy requiresDelayedVersionIncrement
        ProcessInstance processInstance = jbpmContext.newProcessInstanceForUpdate(processName);
        // The key, the registration and the recipient variables are set only when there is a first
        // message; the key is the owner's sedexId, which ProcessCleaner compares against.
        if (message != null) {
            processInstance.setKey(owner.getSedexId());

            final Long processId = processInstance.getId();
            state.setProcessId(processId);
            registerProcess(message.getMessageId(), owner.getSedexId(), processId, processName);
            LOG.debug("processId is {0}.message id {1} has recipients: {2}",
                    processInstance.getId(), message.getMessageId(), Arrays.deepToString(messages.keySet().toArray()));
            // recipientIds lists every key of the message map; recipientId is the single id given
            // by the caller.
            processInstance.getContextInstance().createVariable("recipientIds", new ArrayList<String>(messages.keySet()));
            processInstance.getContextInstance().createVariable("recipientId", recipientId);
        }
        if (initialVariables != null) {
            processInstance.getContextInstance().addVariables(initialVariables);
        }

        // needed otherwise the variable will not be written to database
        processInstance.getContextInstance().createVariable(PROCESSSTATE_KEY, state);
        jbpmContext.save(processInstance);

        // Starts process by taking initial (start) state of process as  current, and transitions through it
        // till first wait state or ending state
        jbpmContext.getSession().flush();
        processInstance.signal();
        return processInstance;
    }

    private void createSubFoldersForRecipients(final String sedexId, Map<String, Message> messages)
            throws IOException {

        for (Message message : messages.values()) {
            // The mandant is set before the parsed-document check, so even a message that stops
            // the loop gets it.
            message.setMandant(new Mandant(sedexId));
            // The loop stops at the first message without a parsed document, and later messages
            // keep their old folder and name.
            if (message.getParsedDocument() == null) {
                // no parsed document: stop creating folders
                return;
            }
            final File file = new File(message.getFolder());
            final String recipientId = message.getRecipientId();
            final File workingFolder = new File(file, recipientId);
            workingFolder.mkdir();
            final StringBuilder fileName = new StringBuilder(DATA_FILE_PREFIX + FilenameUtils.removeExtension(file.getName()));
            final String extendsion = FilenameUtils.getExtension(file.getName());
            if (!fileName.toString().contains(message.getMessageId())) {
                fileName.append("_" + message.getMessageId());
            }
            // For folder "abc.zip", message id "m1" and recipient "R" the name becomes
            // "data_abc_m1R.zip"; the id is only added when the folder name does not already
            // contain it.
            fileName.append(recipientId + '.' + extendsion);

            String strFileName = fileName.toString();
            // Each recipient gets its own copy in its own subfolder, with the file date kept, and
            // the message is pointed at that copy.
            FileUtils.copyFile(message.getMessageLocation(), new File(workingFolder, strFileName), true);
            message.setFolder(workingFolder.getAbsolutePath());
            message.setFileName(strFileName);
        }
    }

    public enum Location {
        OUTBOX, RECEIPT, ADAPTER_INBOX
    }

    private File renameFile(File file) {

        // Returns the original file when the rename fails, so the caller keeps working with
        // whatever name actually exists.
        File newFileName = new File(ZipTool.changeExtension(file.getAbsolutePath(), RENAMED_EXT));
        LOG.debug("Change file extention to {0}", newFileName);
        if (!file.renameTo(newFileName)) {
            LOG.info("i-0112 | Unable to rename file {0}", file);
            return file;
        }
        return newFileName;
    }

    private File undoFileRenaming(File file, final String extension) {

        // Puts the original extension back in place of .smc; on failure the file is returned
        // unchanged.
        File newFileName = new File(ZipTool.changeExtension(file.getAbsolutePath(), "."
                + extension));
        LOG.debug("Reverting file name to {0}", newFileName);
        if (!file.renameTo(newFileName)) {
            LOG.info("i-0112 | Unable to rename file {0}", file);
            return file;
        }
        return newFileName;
    }

    @Transactional(TransactionPropagationType.REQUIRED)
    public void continueElmProcess(String sedexId, File file, String sendProcessName) {
        // The file is parsed by the producer of the send process, not by MessageHandler.
        MessageProducer parser = MessageParserFactory.getInstance(sendProcessName);
        try {
            Message message = parser.parseReceivedMessage(file);
            // Using the message's own id as the reference id makes continueProcess find the
            // process that was started for this very message.
            message.setReferenceMessageId(message.getMessageId());
            message.setMandant(new Mandant(sedexId));
            continueProcess(message, message.getRecipientId(), sendProcessName);
        } catch (IOException e) {
            // Parse errors end the call with log entries only; nothing is thrown to the caller.
            LOG.info("unable to parse message {0}: {1}", file, e.getMessage());
            LOG.debug("", e);
        }
    }

    public static boolean isFileWritable(File file) {
        boolean result = false;
        // Up to five checks with a one-second pause after each one, including a successful check,
        // so even a free file costs about one second and a busy one about five.
        int retry = 5;
        while (!result && retry > 0) {
            result = internalIsFileWritable(file);
            try {
                // wait if the file is still extracting/copying
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            retry --;
        }
        if (!result) {
            // The last-modified time is printed as date and hour:minute to help tell a stuck file
            // from one still being written.
            LOG.info("File: {0} still busy or deleted. lastModified: {1}", file, String.format("%1$tF %1$tR", file.lastModified()));
        }
        return result;
    }
    private static boolean internalIsFileWritable(File file) {

        try {
            if (!file.exists()) {
                // File does no longer exist
                return false;
            }
            // in some cases the SecurityException is thrown when you do not have full access
            // to the file on windows (e.g. when it is executing)
            final boolean writable = file.renameTo(file);
            if (!writable) {
                // File still busy - wait and try again next time
                return false;
            }
        } catch (SecurityException e) {
            LOG.info("File: {0} is not accessible", file);
            LOG.debug("File: {0} is not accessible", e, file);
            return false;
        }
        return true;
    }
}
