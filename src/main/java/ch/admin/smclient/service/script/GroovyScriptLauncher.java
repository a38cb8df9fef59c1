/*
 * Runs one configured Groovy script on one message xml as a Callable, so ScriptHandler can execute
 * it on an executor and bound the wait. call logs under the message's sedexId in the MDC and
 * invokes the controller's process method. Any exception from the script becomes a generic error
 * text, and success returns null. Afterwards the script's temp directory (the xml's parent) may be
 * removed, depending on the alwaysDeleteScriptTempDir flag and the xml name.
 */
package ch.admin.smclient.service.script;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.StatusCode;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class GroovyScriptLauncher implements Callable<String> {

    private static final Logger log = LoggerFactory.getLogger(GroovyScriptLauncher.class);

    private ScriptHandler scriptHandler;
    private GroovyScriptController groovyScriptCtrl;
    private Message message;
    private File pdf;
    private File xml;
    private String[] args;
    private String script;
    /**
     * When true, call never deletes the temp directory and leaves that to ScriptHandler; defaults
     * to false.
     */
    private boolean alwaysDeleteScriptTempDir;

    public GroovyScriptLauncher(GroovyScriptController groovyScriptCtrl, ScriptHandler scriptHandler) {
        this.groovyScriptCtrl = groovyScriptCtrl;
        this.scriptHandler = scriptHandler;
    }

    public GroovyScriptLauncher(GroovyScriptController groovyScriptCtrl, ScriptHandler scriptHandler, Message message, File pdf, File xml, String[] args, String script) {
        this.groovyScriptCtrl = groovyScriptCtrl;
        this.scriptHandler = scriptHandler;

        this.message = message;
        this.pdf = pdf;
        this.xml = xml;
        // args must not be null. The copy keeps later changes to the caller's array from reaching
        // the script, whereas setArgs stores the given array itself.
        this.args = args.clone();
        this.script = script;
    }

    @Override
    public String call() throws Exception {
        // The message must have a mandant. The sedexId goes into the MDC of the executor thread
        // running call, so log lines written during the script run carry it.
        MDC.put("sedexId", message.getMandant().getSedexId());
        File tempDir = xml.getParentFile();

        log.info("Starting script for message with id {}", message.getMessageId());

        // Stays null when the script succeeds; the script's own result is only logged, never
        // returned.
        String error = null;
        try {
            String result = groovyScriptCtrl.process(message, xml, pdf, args);
            log.info("Script {} successfully executed for message with id {}, result: {}", script, message.getMessageId(), result);
        } catch (Exception e) {
            error = "error in script. See logs for details";
            log.error("error in script {} for message {}. stacktrace from script:", script, message.getMessageId(), e);
        }

        if (!alwaysDeleteScriptTempDir) {
            // Only the main message xml, compared case-insensitively, triggers deletion, so runs
            // on the other xml files of the same message leave the shared directory, including the
            // PDF, in place.
            if (StatusCode.MessageType.MESSAGE_XML_NAME.getFileName().equalsIgnoreCase(xml.getName())) {
                // delete the temp directory when the script ran on the main message xml
                FileUtils.deleteQuietly(tempDir);
            }
        }

        MDC.remove("sedexId");

        // ScriptHandler writes this value into the audit as the error text.
        return error;
    }

    public ScriptHandler getScriptHandler() {
        return scriptHandler;
    }

    public GroovyScriptController getGroovyScriptCtrl() {
        return groovyScriptCtrl;
    }

    public Message getMessage() {
        return message;
    }

    public File getPdf() {
        return pdf;
    }

    public File getXml() {
        return xml;
    }

    public String[] getArgs() {
        return args;
    }

    public String getScript() {
        return script;
    }

    public void setScriptHandler(final ScriptHandler scriptHandler) {
        this.scriptHandler = scriptHandler;
    }

    public void setGroovyScriptCtrl(final GroovyScriptController groovyScriptCtrl) {
        this.groovyScriptCtrl = groovyScriptCtrl;
    }

    public void setMessage(final Message message) {
        this.message = message;
    }

    public void setPdf(final File pdf) {
        this.pdf = pdf;
    }

    public void setXml(final File xml) {
        this.xml = xml;
    }

    public void setArgs(final String[] args) {
        this.args = args;
    }

    public void setScript(final String script) {
        this.script = script;
    }

    public boolean isAlwaysDeleteScriptTempDir() {
        return alwaysDeleteScriptTempDir;
    }

    public void setAlwaysDeleteScriptTempDir(final boolean alwaysDeleteScriptTempDir) {
        this.alwaysDeleteScriptTempDir = alwaysDeleteScriptTempDir;
    }
}
