/*
 * Application-scoped Seam component that removes ended jBPM process instances and their temporary
 * directories. Callers queue process ids with addToEndedProcessList. deleteProcessInstances runs
 * asynchronously on a Quartz timer and, on each run, deletes every queued instance except the last
 * one added. For each instance it first deletes the temp directory named in its ProcessState, then
 * deletes the instance, then removes the handled ids from the queue. removeProcess deletes one
 * instance at once and takes it off the queue.
 */
package ch.admin.smclient.bpm.util;

import ch.admin.smclient.bpm.ProcessState;
import ch.admin.smclient.util.ServicesUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalDuration;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.log.Log;
import org.jbpm.JbpmContext;
import org.jbpm.db.GraphSession;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Helper class to delete dead process instances
 * */
@Name("processCleanerHelper")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class ProcessCleanerHelper {
    @Logger
    private Log              log;

    /**
     * Passed to ServicesUtil on every lookup; it is never assigned here.
     */
    private JbpmContext      jbpmContext;
    /**
     * Optional, so the handle returned from each run may be null.
     */
    @In(required = false)
    QuartzTriggerHandle      timer;
    /**
     * A synchronized list, because ids are added by callers while the timer run reads and removes
     * them.
     */
    private List<Long>       endedProcessIds = Collections.synchronizedList(new ArrayList<Long>());

    @Asynchronous
    @Transactional
    public QuartzTriggerHandle deleteProcessInstances(@Expiration Date start, @IntervalDuration long interval) {

        GraphSession graphSession = getJbpmContext().getGraphSession();
        List<Long> list = new ArrayList<Long>();
        final int size = endedProcessIds.size();
        final int lastIndex = (size - 1);
        // For example, size 0 gives -1 and size 1 gives 0, so nothing is deleted. Size 5 gives 4,
        // so the first four ids are deleted and the newest one is kept.
        if (lastIndex <= 0) {
            // no content, or the last process will maybe accessed by seam
            log.debug("nothing to delete or the process may still be in use by seam (size: {0})", size);
            return timer;
        }
        log.info("will start to delete old processes (size: {0})", size);
        // A copy of the sublist, so the loop works on a fixed snapshot while new ids may still be
        // appended.
        list = new ArrayList<Long>(endedProcessIds.subList(0, lastIndex));

        // run through all pids
        for (Long id : list) {

            try {
                ProcessInstance processInstance = graphSession.loadProcessInstance(id);
                Object object = processInstance.getContextInstance().getVariable("processState");
                // delete the temp files from hard drive
                if (object instanceof ProcessState && object != null) {
                    ProcessState state = (ProcessState) object;
                    File tempDir = state.getTempDir();
                    deleteDir(tempDir);
                }
                // and remove the process itself
                log.debug("delete process {0}", id);
                graphSession.deleteProcessInstance(processInstance, true, true);
            } catch (Exception e) {
                log.info("Exception while deleting process {0}: {1}", id, e.getMessage());
                log.debug("Exception while deleting process {0}", e, id);
            }
        }
        // remove all handled pids, also those that failed
        endedProcessIds.removeAll(list);
        log.info("finished to delete old processes (size: {0})", endedProcessIds.size());
        return timer;
    }

    /**
     * Returns true for null, for a missing directory, after a successful delete, and when deletion
     * on exit is registered. Returns false only when both commons-io calls fail, after falling
     * back to File.deleteOnExit.
     */
    public boolean deleteDir(File tempDir) {

        if (tempDir == null) {
            return true;
        }

        if (!tempDir.exists()) {
            log.debug("Directory {0} does not exist", tempDir);
            return true;
        }

        try {
            FileUtils.forceDelete(tempDir);
            return true;
        } catch (IOException e) {

            log.info("Unable to delete directory {0}. Will try to remove when server stops. cause: {1}", tempDir, e.getMessage());
            log.debug("Unable to delete directory {0}. cause: {1}", e, tempDir, e.getMessage());

            try {
                FileUtils.forceDeleteOnExit(tempDir);
                return true;
            } catch (IOException e1) {
                log.info("Unable to delete directory {0}. Will try to remove when server stops. cause: {1}", tempDir, e1.getMessage());
                log.debug("Unable to delete directory {0}. cause: {1}", e1, tempDir, e1.getMessage());
                tempDir.deleteOnExit();
            }
            return false;
        }
    }

    /**
     * just add the pid to the end list
     */
    public void addToEndedProcessList(Long processId) {
        endedProcessIds.add(processId);
    }

    /**
     * Deletes the process instance at once (a rolled back message whose process will no longer run)
     */
    public void removeProcess(Long processId) {
        // The id is removed from the queue first, so a later timer run does not try to delete it
        // again.
        endedProcessIds.remove(processId);
        getJbpmContext().getGraphSession().deleteProcessInstance(processId);
    }

    /**
     * Returns jbpm context from seam
     */
    JbpmContext getJbpmContext() {
        // Unlike JBPMHelper.getMessageRepository, the result is not stored in the field, so the
        // lookup runs on every call.
        return ServicesUtil.getComponent(jbpmContext, "org.jboss.seam.bpm.jbpmContext");
    }
}
