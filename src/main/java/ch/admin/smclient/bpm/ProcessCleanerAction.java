/*
 * Runs as a jBPM action at the end of a process. It reads the processState variable and, when
 * cleanup is enabled for the sedex id, deletes the temp directory at once, drops the process
 * mapping and queues the process id as ended. Otherwise it only schedules the temp directory for
 * deletion when the JVM exits.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.bpm.util.ProcessCleanerHelper;
import ch.admin.smclient.service.ProcessMappingRepository;

import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.Component;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * NOTE don't send any jms message in this action
 */
public class ProcessCleanerAction extends AbstractBpmAction implements ActionHandler {

  public void execute(ExecutionContext executionContext) throws Exception {
    // init stores the context in the inherited field before cleanup runs, so the helper calls that
    // follow see this execution.
    init(executionContext);
    cleanupProcess(executionContext);
  }

  public void cleanupProcess(ExecutionContext executionContext) throws IOException {
    getLog().debug("cleaning up process", new Object[0]);
    ProcessState processState =
        (ProcessState) executionContext.getVariable("processState");
    // remove tmp dir only if set in the config of the process owner (the process instance key)
    if (getFileRepository().isJbpmCleanupEnabled(getSedexId())) {
      // deleteQuietly removes the whole tree and swallows any failure, so an undeletable file does
      // not stop the mapping removal below.
      FileUtils.deleteQuietly(processState.getTempDir());
      Long processId = processState.getProcessId();
      getProcessMappingRepository().removeProcess(processId);
      getProcessCleanerHelper().addToEndedProcessList(processId);
    } else {
      // Under java.io.File rules, deleteOnExit on a directory only succeeds if the directory is
      // empty when the JVM exits.
      processState.getTempDir().deleteOnExit();
    }
  }

  private ProcessMappingRepository getProcessMappingRepository() {
    // Looked up from Seam by component name on every call.
    return (ProcessMappingRepository) Component.getInstance("processMappingRepository");
  }

  private ProcessCleanerHelper getProcessCleanerHelper() {
    return (ProcessCleanerHelper) Component.getInstance("processCleanerHelper");
  }

  @Override
  public void init(ExecutionContext ctx) {
    executionContext = ctx;
  }
}
