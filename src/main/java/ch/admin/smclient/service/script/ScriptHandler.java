/*
 * Runs the configured Groovy script for an incoming message. It looks up the script configuration
 * for the sedexId, domain, message type and process, then unzips the message into a fresh temp
 * directory. For every xml there whose name starts with the message xml name, it loads the script
 * class, wraps it in a GroovyScriptLauncher and runs it on a single-thread executor bounded by the
 * configured timeout. A PDF is rendered once and shared by those runs unless disabled, each run is
 * audited as SCRIPT_START and SCRIPT_END, and the HandleResult tells the caller how processing
 * ended.
 */
package ch.admin.smclient.service.script;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageProcessConfiguration;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.PdfRenderer;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.util.ZipTool;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.log.Log;
import org.slf4j.MDC;

@Name("scriptHandler")
@Scope(ScopeType.STATELESS)
@AutoCreate
public class ScriptHandler {
    @Logger
    Log log;

    // keys of the script configuration
    private static final String ARGS_KEY = "args";
    /**
     * Keys for the script file path and for the flag that suppresses PDF rendering; args is read
     * as a string array.
     */
    private static final String PATH_KEY = "@path";
    private static final String NO_PDF_GEN_KEY = "@noPdfGeneration";

    private static final String SEDEX_ID = "sedexId";

    private static ThreadGroup tg = new ThreadGroup("externalScript");

    /**
     * Path of the script most recently configured in handle; each xml iteration overwrites it.
     */
    private String scriptPath;

    @In
    MessageRepository messageRepository;
    @In
    FileRepository fileRepository;
    @In
    PdfRenderer pdfRenderer;
    @In
    MessageProcessConfiguration messageProcessConfiguration;

    /**
     * Determines if the temporary script directory should always be deleted after script processing
     * (system property smclient.alwaysDeleteScriptTempDir, false by default).
     */
    private boolean alwaysDeleteScriptTempDir = Boolean.getBoolean("smclient.alwaysDeleteScriptTempDir");

    /**
     * Outcome of handle; when no configuration exists for the sedexId, handle returns null instead
     * of one of these constants.
     */
    public enum HandleResult {OK, FAILED, TIMEOUT, MISSING_SCRIPT, FAILED_TO_CREATE_FOLDER}

    ;

    /**
     * Runs the scripts configured for the message whatever its process (as the scriptRunner does).
     */
    public HandleResult handle(Message msg, String sedexId) {
        return handle(msg, sedexId, null, null);
    }

    /**
     * msg's message location must point at the zipped message, since that file is extracted into
     * the temp directory. Returns OK also when no script is configured, and stops at the first xml
     * whose script times out or is missing, leaving the remaining xml files unprocessed.
     */
    public HandleResult handle(Message msg, String sedexId, String processName, Domain domain) {
        MDC.put(SEDEX_ID, sedexId);
        final File messageLocation = msg.getMessageLocation();
        File tempDir = null;
        boolean scriptStarted = false;
        // copy of the message id used when handling exceptions
        String msgId = new String(msg.getMessageId());

        try {
            Configuration configuration =
                    messageProcessConfiguration.getConfiguration(sedexId, domain);

            // no configuration exists for this sedexId
            if (configuration == null) {
                log.warn("no configuration found for sedexId {0}", sedexId);
                // Callers get null here rather than a HandleResult; the finally block still clears
                // the MDC entry.
                return null;
            }

            Configuration scriptConfiguration = processName == null
                    ? messageProcessConfiguration.getScriptConfiguration(configuration, msg.getMessageType(), msg.getSubMessageType())
                    : messageProcessConfiguration.getScriptConfiguration(configuration, msg.getMessageType(), msg.getSubMessageType(), processName);

            // A missing or empty script configuration means nothing runs, and OK is returned.
            if (scriptConfiguration != null && !scriptConfiguration.isEmpty()) {
                // work on a clone of the msg; its message location is set for each xml in the loop
                Message clone = cloneMessage(msg);

                try {
                    // If this fails, tempDir stays null, which FileUtils.deleteQuietly in the
                    // finally block accepts without error.
                    tempDir = ZipTool.createTempDir("s");
                    ZipTool.extractZip(messageLocation, tempDir);
                } catch (IOException e) {
                    log.warn("unable to create working dir for script. stacktrace:", e);
                    return HandleResult.FAILED_TO_CREATE_FOLDER;
                }

                // A message may contain several xml files whose names start with the message xml name;
                // the script is run once for each of them.
                File[] files = tempDir.listFiles((FileFilter) FileFilterUtils.prefixFileFilter(StatusCode.MessageType.MESSAGE_XML_NAME
                        .getFileNameNoSuffix()));
                // listFiles returns null on an I/O error; in that case, as with no matching file,
                // nothing runs and handle still returns OK.
                if (files == null || files.length < 1) {
                    log.warn("there is no message inside the folder");
                } else {
                    // Fixed PDF location shared by all iterations; the existence check below means
                    // rendering happens at most once per handle call.
                    File pdf = new File(tempDir, "pdfmessage" + ".pdf");

                    for (File file : files) {
                        File xml = new File(tempDir, file.getName());
                        // The listed file normally exists; otherwise the message's own file name
                        // inside tempDir is used instead.
                        if (!xml.exists()) {
                            xml = new File(tempDir, msg.getFileName());
                        }
                        clone.setMessageLocation(xml);

                        // Skipped when noPdfGeneration is true. createPdf returns null when
                        // rendering fails, and the launcher then receives that null pdf.
                        if (pdf != null && !pdf.exists() && !scriptConfiguration.getBoolean(NO_PDF_GEN_KEY, false)) {
                            pdf = createPdf(msg, sedexId, tempDir);
                        }

                        // The script file is read and compiled again for every xml, so each run
                        // gets a fresh controller instance; null means the configured file does
                        // not exist.
                        GroovyScriptController scriptController =
                                getScript(sedexId, clone, scriptConfiguration);

                        if (scriptController == null) {
                            return HandleResult.MISSING_SCRIPT;
                        }

                        String gvyFilename = scriptConfiguration.getString(PATH_KEY);
                        setScriptPath(gvyFilename);

                        GroovyScriptLauncher launcher = new GroovyScriptLauncher(scriptController, this,
                                clone, pdf, xml, scriptConfiguration.getStringArray(ARGS_KEY),
                                gvyFilename);

                        // Passes the flag on, so that when it is set the launcher leaves deletion
                        // to the finally block below.
                        launcher.setAlwaysDeleteScriptTempDir(alwaysDeleteScriptTempDir);

                        updateAudit(msg, Message.MessageState.SCRIPT_START, gvyFilename, null);


                        log.info("Starting script {0} for message with id {1}", gvyFilename, msg.getMessageId());

                        // script timeout in hours
                        long timeout =
                                Long.parseLong(fileRepository.getGlobalConfiguration().getProperty(
                                        "script.runtime.timeout", "3"));
                        // A fresh single-thread executor per xml runs the launcher so the wait can
                        // be bounded; with the default "3", the get below gives up after three
                        // hours. A non-numeric timeout setting makes parseLong throw, and handle
                        // then returns FAILED.
                        ExecutorService service = Executors.newSingleThreadExecutor();
                        try {
                            Future<String> f = service.submit(launcher);
                            scriptStarted = true;
                            // error is null when the script succeeded and otherwise holds the
                            // launcher's generic text, which becomes the audit error text.
                            String error = f.get(timeout, TimeUnit.HOURS);
                            updateAudit(msg, Message.MessageState.SCRIPT_END, gvyFilename, error);
                        } catch (InterruptedException | ExecutionException | CancellationException e) {
                            // An interrupted wait, or a failure in the launcher outside the script
                            // call, is audited with the exception message, and the loop continues
                            // with the next xml.
                            updateAudit(msg, Message.MessageState.SCRIPT_END, gvyFilename, e.getMessage());
                            log.info("Groovy script thread error:", e);
                        } catch (TimeoutException e) {
                            updateAudit(msg, Message.MessageState.SCRIPT_END, gvyFilename, e.getMessage());
                            // shutdownNow interrupts the timed-out task; a script that ignores
                            // interruption may still keep running after handle returns.
                            service.shutdownNow();
                            return HandleResult.TIMEOUT;
                        } finally {
                            service.shutdown();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure ends up here and yields FAILED, for example a script class that
            // cannot be compiled or instantiated.
            handleException(e, msgId);
            return HandleResult.FAILED;
        } finally {
            // When the flag is off, the launcher removes the directory itself after a run on the
            // main message xml; if no script was started, it is removed here.
            if (alwaysDeleteScriptTempDir || !scriptStarted) {
                log.info("Force removing script directory {0}", tempDir);

                // Remove temp folder after script processing.
                FileUtils.deleteQuietly(tempDir);
            }
            MDC.remove(SEDEX_ID);
        }

        return HandleResult.OK;
    }

    protected void handleException(Exception e, String msgId) {
        log.warn("problem executing script for message {0}.", e, msgId);
    }

    /**
     * Copies msg's bean properties so that setting the message location per xml leaves msg
     * unchanged. If copying fails, the original msg is returned, and handle then overwrites its
     * location.
     */
    private Message cloneMessage(Message msg) {
        Message clone = new Message();
        try {
            PropertyUtils.copyProperties(clone, msg);
        } catch (Exception e) {
            log.debug("It is a clone. ignore exeption", e);
            clone = msg;
        }
        return clone;
    }

    public void updateAudit(Message msg, Message.MessageState state, String oldFilename) {
        updateAudit(msg, state, oldFilename, null);
    }

    @Transactional
    public void updateAudit(Message msg, Message.MessageState state, String oldFilename, String errorText) {
        // Delegates to the repository; handle calls it before and after each script run with the
        // script path and the resulting error text.
        messageRepository.updateAudit(msg, state, oldFilename, errorText);
    }

    /**
     * Renders the PDF from the original message's zip location, not the per-xml clone, using the
     * sedexId's default locale, and moves it into destinationDir. The move does not create that
     * directory, so it must already exist. Returns null when rendering fails; if only the move
     * fails, the returned File still points at the PDF's original location.
     */
    private File createPdf(Message message, String sedexId, File destinationDir) {
        String locale = fileRepository.getDefaultLocale(sedexId);

        File pdf = null;
        try {
            pdf =
                    pdfRenderer.exportZip2Pdf(sedexId, message.getMessageLocation(), locale,
                            message.getReceivedDate(), false, message, true, false);

            File parent = pdf.getParentFile();
            FileUtils.moveFileToDirectory(pdf, destinationDir, false);
            pdf = new File(destinationDir, pdf.getName());

            // The renderer's output directory is removed only when its path contains tempZip.
            if (parent.getAbsolutePath().contains("tempZip")) {
                FileUtils.deleteQuietly(parent);
            }
        } catch (IOException | SmClientApplicationException e) {
            log.warn("w-0207 | can't print message {0}. cause: {1}", message.getMessageId(),
                    e.getMessage());
        }

        return pdf;
    }

    /**
     * Returns null when the configured script file does not exist and a controller instance
     * otherwise. Read failures and reflective instantiation failures surface as IOException, while
     * a class that does not implement GroovyScriptController fails at the cast with a
     * ClassCastException.
     */
    private GroovyScriptController getScript(String sedexId, Message msg,
                                             Configuration scriptConfiguration) throws IOException {
        GroovyScriptController groovyScriptCtrl = null;

        String messageType = msg.getMessageType();
        String subMessageType = msg.getSubMessageType();
        String gvyFilename = null;
        try {
            gvyFilename = scriptConfiguration.getString(PATH_KEY);
            if (!scriptConfiguration.isEmpty()) {
                File groovyScriptFile = new File(gvyFilename);
                if (groovyScriptFile.exists()) {

                    try (GroovyClassLoader gcl = new GroovyClassLoader()) {
                        String groovyText =
                                FileUtils.readFileToString(groovyScriptFile, StandardCharsets.UTF_8);

                        // The class is compiled under a name built by concatenating message type
                        // and subtype; for example, type "2" and subtype "1" give "external21",
                        // with "/externalScript" as code base.
                        GroovyCodeSource groovySrc = new GroovyCodeSource(groovyText,
                                "external" + messageType + subMessageType, "/externalScript");
                        // parse the groovy code into a Class for us
                        Class<GroovyScriptController> clazz = gcl.parseClass(groovySrc);
                        // Needs a no-argument constructor that is accessible here; otherwise
                        // NoSuchMethodException or IllegalAccessException is caught below and
                        // rethrown wrapped in an IOException.
                        Object aScript = clazz.getDeclaredConstructor().newInstance();
                        groovyScriptCtrl = (GroovyScriptController) aScript;
                    }
                } else {
                    log.warn("groovy script doesn't exist");
                }
            }
        } catch (IOException e) {
            log.debug("error in script {0} for message {1}", e, gvyFilename, msg.getMessageId());
            throw e;
        } catch (
                IllegalArgumentException |
                        IllegalAccessException |
                        InstantiationException |
                        InvocationTargetException |
                        NoSuchMethodException |
                        SecurityException e) {
            log.warn("script {0} must implement {1}", gvyFilename, GroovyScriptController.class);
            throw new IOException(e);
        }
        return groovyScriptCtrl;
    }

    /**
     * Script path that handle set for the xml processed last.
     */
    public String getScriptPath() {
        return scriptPath;
    }

    public void setScriptPath(String scriptPath) {
        this.scriptPath = scriptPath;
    }
}
