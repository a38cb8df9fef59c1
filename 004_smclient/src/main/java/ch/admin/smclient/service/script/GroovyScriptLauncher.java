/*
 * Runs one configured Groovy script for one message on its own thread, then records the outcome in
 * the message's audit trail. ScriptHandler.handle builds the launcher with the full constructor
 * and starts it in the "externalScript" thread group. run tags log lines with the mandant's
 * sedexId, calls the controller's process, and deletes the working directory whether the script
 * succeeded or not. It then opens a Seam call so it can look up scriptHandler and write a
 * SCRIPT_END audit entry, with an error text only when the script threw.
 */
package ch.admin.smclient.service.script;

import ch.admin.smclient.model.Message;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.MDC;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

@Name("groovyScriptLauncher")
public class GroovyScriptLauncher implements Runnable {
	
	private GroovyScriptController groovyScriptCtrl;
	private Message message;
	private File pdf;
	private File xml;
	private String[] args;
    private String script;
	
	private Log log = Logging.getLog(getClass());
    private ScriptHandler handler;
	
	/**
	 * With this constructor the other fields stay null until their setters are called, and run
	 * dereferences message and xml without checks.
	 */
	public GroovyScriptLauncher(GroovyScriptController groovyScriptCtrl) {
		this.groovyScriptCtrl = groovyScriptCtrl;
	}


	public GroovyScriptLauncher(GroovyScriptController groovyScriptCtrl,Message message, File pdf, File xml, String[] args, String script) {
		this.groovyScriptCtrl = groovyScriptCtrl;
		this.message = message;
		this.pdf = pdf;
		this.xml = xml;
		this.args = args;
        this.script = script;
	}

	@Override
	public void run() {
        // MDC is per thread, so this key tags only this worker's log lines; it is removed again at
        // the end of run.
        MDC.put("sedexId", message.getMandant().getSedexId());
        
		// The XML lies directly in the temp directory that handle extracted into, so its parent is
		// the whole working copy.
		File tempDir = xml.getParentFile();
        log.info("Starting script for message with id {0}", message.getMessageId());
        String result = null;
        String error = null;
		try {
			// Any exception from the script is caught: result stays null and only a generic text
			// goes into the audit, while the stack trace goes to the log.
			result = groovyScriptCtrl.process(message, xml, pdf, args);
            log.info("Script {0} successfully executed for message with id {1}, result: {2}", script, message.getMessageId(), result);
		} catch (Exception e) {										
            error = "error in script. See logs for details";
			log.info("error in script {0} for message {1}. stacktrace from script:",e,script, message.getMessageId());
		} 
		// Cleanup runs after the try on both paths, and deleteQuietly does not throw, so the audit
		// step below is always reached.
		FileUtils.deleteQuietly(tempDir);
		
		// execute this in a seam-context if seam is present
        try { 
            // This thread is not a request thread, so it has no Seam contexts until beginCall;
            // without Seam, this block throws and the catch below logs at debug level.
            Lifecycle.beginCall();
            try {
                handler = (ScriptHandler) Component.getInstance("scriptHandler");
                if ( handler != null){
                    // error is null after a successful script, so that audit entry carries no
                    // error text.
                    try {
                        this.handler.updateAudit(message, Message.MessageState.SCRIPT_END, script, error);
                    } catch (Exception auditException) {
                        log.error("could not write script end audit for script {0} and message {1}", auditException, script, message.getMessageId());
                    }
                }else{
                    log.debug("Normally I'm not an sM-Client");
                }
            } finally {
                Lifecycle.endCall();
            }
        } catch (Exception e) {
            // seam context or component not available
            log.debug("Normally I'm not an sM-Client");
        }
        MDC.remove("sedexId");
	}

	public GroovyScriptController getGroovyScriptController() {
		return groovyScriptCtrl;
	}

	public void setGroGroovyScriptController(
			GroovyScriptController groovyScriptCtrl) {
		this.groovyScriptCtrl = groovyScriptCtrl;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public File getPdf() {
		return pdf;
	}

	public void setPdf(File pdf) {
		this.pdf = pdf;
	}

	public File getXml() {
		return xml;
	}

	public void setXml(File xml) {
		this.xml = xml;
	}

	public String[] getArgs() {
		return args;
	}

	public void setArgs(String[] args) {
		this.args = args;
	}

    public String getScript() {
        return script;
    }

}
