/*
 * Deletes old jBPM process instances, their temp directories and stored messages for one mandant,
 * and also holds a deprecated cleanup step that runs inside a process. cleanup collects the
 * message ids and process mappings up to the given date, deletes each mapped instance whose key
 * equals the sedexId together with the temp directory in its ProcessState, and then deletes each
 * message. A failure on one item is logged and the loop moves on. cleanupProcess reads the
 * ProcessState from the business process context of the running instance.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.bpm.util.ProcessCleanerHelper;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.ProcessMapping;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MandantRepository;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.ProcessMappingRepository;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.contexts.Context;
import org.jboss.seam.core.Events;
import org.jboss.seam.log.Log;
import org.jbpm.JbpmContext;
import org.jbpm.db.GraphSession;
import org.jbpm.graph.exe.ProcessInstance;

@Name("processCleaner")
public class ProcessCleaner {

    @Logger
    Log log;

    @In
    ProcessMappingRepository processMappingRepository;

    @In
    MessageRepository messageRepository;

    @In
    JbpmContext jbpmContext;

    @In
    @Deprecated
    FileRepository fileRepository;

    @In
    @Deprecated
    private ProcessCleanerHelper processCleanerHelper;

    /**
     * Cleaning old processInstances and messages.
     * Good to call for a scheduled time. I.e. <code>ProcessCleaner.cleanup(new Date() - 14days, sedexId);</code>
     * will delete 14 days old stuff from the time point it is called.
     * throws an <code>IllegalArgumentException</code> if param is null.
     *
     * @param messageDate messages and processes up to this date are deleted
     * @param sedexId Mandant sedexId
     */
    public void cleanup(final Date messageDate, String sedexId) {
        if (messageDate == null) {
            throw new IllegalArgumentException("messageDate cannot be null");
        }

        List<String> messageIds = messageRepository.getMessageIdsUntilDate(messageDate, sedexId);
        // The event reports how many messages are due for deletion, and 0 when the repository
        // returns null.
        Events.instance().raiseEvent("CLEANUP_MSG_AMOUNT", messageIds == null ? 0 : messageIds.size());

        log.info("Start cleaning messages until {0} for {1}", messageDate, sedexId);
        Long id;
        final List<ProcessMapping> processMappings = processMappingRepository.findByMessageUntilDate(messageDate, sedexId);
        // One graph session serves every deletion in the loop below.
        final GraphSession graphSession = jbpmContext.getGraphSession();

        if (processMappings != null && !processMappings.isEmpty()) {
            for (ProcessMapping processMapping : processMappings) {
                id = processMapping.getProcessId();
                try {
                    ProcessInstance processInstance = graphSession.loadProcessInstance(id);
                    // The process key holds the owner's sedexId (set when the process is started),
                    // so instances of other mandants that share a mapping date are skipped.
                    if (sedexId.equals(processInstance.getKey())) {

                        // delete the tmp files (zip files + extraction)
                        Object object = processInstance.getContextInstance().getVariable(ProcessBroker.PROCESSSTATE_KEY);
                        // Instances without a ProcessState are still deleted; only the temp
                        // directory step is skipped.
                        if (object instanceof ProcessState && object != null) {
                            final ProcessState state = (ProcessState) object;
                            File tempDir = state.getTempDir();
                            processCleanerHelper.deleteDir(tempDir);
                        }

                        log.debug("delete process {0}", id);
                        // Deleting the instance this way also removes its tasks and jobs,
                        // according to the two flags.
                        graphSession.deleteProcessInstance(processInstance, true, true);
                    }
                } catch (Exception e) {
                    // Catching per instance keeps one broken process from stopping the cleanup of
                    // the others.
                    log.info("Exception while deleting process {0}: {1}", id, e.getMessage());
                    // print the stack trace when debug is on to find the reason why the process is not deleted
                    log.debug("Exception while deleting process {0}", e, id);
                }
            }
        }
        // Messages are deleted only after the processes that refer to them.
        if (messageIds != null && !messageIds.isEmpty()) {
            for (String messageId : messageIds) {
                try {
                    // Each message is deleted on its own, so a failure skips just that one.
                    messageRepository.delete(messageId, sedexId);
                } catch (Exception e) {
                    log.info("Exception while deleting message {0}: {1}", messageId, e.getMessage());
                    log.debug("Exception while deleting process {0}", e, messageId);
                }
            }
        }
        log.info("successfully cleaned messages until {0} for {1}", messageDate, sedexId);
    }

    /**
     * @deprecated use the cleanup(...) method instead
     */
    @Deprecated
    @Transactional
    public void cleanupProcess() throws IOException {

        log.debug("cleaning up process");
        // Only works while a business process context is active, because the state is read from it
        // and not from the database.
        Context context = ScopeType.BUSINESS_PROCESS.getContext();
        ProcessState processState = (ProcessState) context.get(ProcessBroker.PROCESSSTATE_KEY);

        // Whether cleanup is enabled is decided by the process owner, whose sedexId is the
        // process instance key.
        String ownerSedexId = jbpmContext.getGraphSession().loadProcessInstance(processState.getProcessId()).getKey();
        // When cleanup is enabled for the owner, the temp directory, the process mapping and the
        // ended-process entry are handled right away; otherwise the directory is only marked for
        // deletion when the JVM exits.
        if (fileRepository.isJbpmCleanupEnabled(ownerSedexId)) {
            FileUtils.deleteQuietly(processState.getTempDir());

            Long processId = processState.getProcessId();
            processMappingRepository.removeProcess(processId);
            processCleanerHelper.addToEndedProcessList(processId);

        } else {
            processState.getTempDir().deleteOnExit();
        }
    }

    /**
     * Takes the first mandant that findAll returns; an empty list makes get(0) throw.
     */
    @Deprecated
    private String getDefaultSedexId() {
        MandantRepository mandantRepo = (MandantRepository) Component.getInstance("mandantRepository");
        Mandant defaultMandant = mandantRepo.findAll().get(0);
        return defaultMandant.getSedexId();
    }

}
