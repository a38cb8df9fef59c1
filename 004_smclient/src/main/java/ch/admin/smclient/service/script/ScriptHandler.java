/*
 * Decides whether a received message has a Groovy script configured, prepares a working copy and
 * starts the script asynchronously. handle reads the mandant's configuration and the script
 * section for the message type and subtype. When one is present it copies the message, unzips the
 * archive into a fresh temp directory, finds the XML, renders a PDF if needed and compiles the
 * script with getScript. It then hands all of these to a GroovyScriptLauncher thread. Audit
 * entries go through updateAudit: SCRIPT_START here before the thread starts, SCRIPT_END later
 * from the launcher. Once started, the worker thread owns the temp directory and deletes it.
 */
package ch.admin.smclient.service.script;

import ch.admin.smclient.model.Audit;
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
import java.io.IOException;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.MDC;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.TransactionPropagationType;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.log.Log;

/**
 * handle the generation of the script to execute.
 */
@Name("scriptHandler")
@Scope(ScopeType.STATELESS)
@AutoCreate
public class ScriptHandler {
	
	/** the key for the arguments to pass to the script in the configuration */
	private static final String ARGS_KEY = "args";

	/** the path to the script to be executed in the configuration */
	private static final String PATH_KEY = "@path";
	
	/** the flag in the configuration that disables the pdf generation */
	private static final String NO_PDF_GEN_KEY = "@noPdfGeneration";


	/**
	 * One static group holds every launched script thread for as long as the class is loaded.
	 */
	private static ThreadGroup tg = new ThreadGroup("externalScript");

	@Logger
	Log log;

	@In FileRepository fileRepository;
	
	@In PdfRenderer pdfRenderer;
	
	@In
    MessageProcessConfiguration messageProcessConfiguration;
    /**
     * Not injected like the fields above; updateAudit looks it up on first use and keeps it.
     */
    private MessageRepository messageRepository;

	/**
	 * prepare the working directory and handle the script execution when 
	 * configured to be executed.
	 * @param msg the message to be handled
	 * @param sedexId the corresponding mandator sedex Id
	 */
	public void handle(Message msg, String sedexId) {
        MDC.put("sedexId", sedexId);
		File messageLocation = msg.getMessageLocation();
		File tempDir = null;
		// The id is read before the try so handleException can name the message whatever step
		// fails.
		String msgId = new String(msg.getMessageId());
		try {
            Configuration configuration = messageProcessConfiguration.getConfiguration(sedexId);
            // A mandant without configuration is skipped silently; the finally still clears the
            // MDC key.
            if(configuration == null){
                return;
            }
            Configuration scriptConfiguration = messageProcessConfiguration.getScriptConfiguration(configuration, msg.getMessageType(), msg.getSubMessageType());
            // An empty script section counts as "no script", so the message is left alone.
            if (scriptConfiguration != null && !scriptConfiguration.isEmpty()) {
                // passing other context to thread
                Message clone = cloneMessage(msg);
                // prepare the tempdir
                try {
                    // If the working directory cannot be created, the method returns without an
                    // audit entry and without starting a thread.
                    tempDir = ZipTool.createTempDir("s");
                    ZipTool.extractZip(messageLocation, tempDir);
                } catch (IOException e) {
                    log.warn("unable to create working dir for script. stacktrace:",e);
                    FileUtils.deleteQuietly(tempDir);
                    return;
                }

                File pdf = new File(tempDir, "pdfmessage.pdf");

                File xml = new File(tempDir, StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());
                // bag handling. if no bag, then use original filename.
                if (!xml.exists()) {
                    xml = new File(tempDir, msg.getFileName());
                }
                clone.setMessageLocation(xml);
                
                // only generate pdf if not disabled
                if (!pdf.exists() && !scriptConfiguration.getBoolean(NO_PDF_GEN_KEY, false)) {
                    pdf = createPdf(msg, sedexId, tempDir);
                }
                GroovyScriptController scriptController = getScript(sedexId, clone,
                        scriptConfiguration);

                // The script section is known to be non-empty here, so getScript returns an
                // instance or throws into the outer catch.
                if (scriptController != null) {
                    String gvyFilename = scriptConfiguration.getString(PATH_KEY);
                    GroovyScriptLauncher launcher = new GroovyScriptLauncher(
                            scriptController, clone, pdf, xml, scriptConfiguration
                                    .getStringArray(ARGS_KEY), gvyFilename);
                    // Written on the original msg before the thread starts, so SCRIPT_START always
                    // precedes the launcher's SCRIPT_END.
                    updateAudit(msg, Message.MessageState.SCRIPT_START, gvyFilename);
                    log.info("Starting script {0} for message with id {1}", gvyFilename, msg.getMessageId());
                    log.debug("will start this bloody script: {0}", gvyFilename);
                    // The thread is named after the message id, and handle returns at once without
                    // waiting for the script.
                    Thread t = new Thread(tg, launcher, clone.getMessageId());
                    t.start();
                    // the worker thread now owns the temp directory
                    tempDir = null;
                    log.debug("script has been launched");

                }

            }
        } catch (Exception e) {
            // Failures in configuration lookup, extraction or compiling are only logged; the
            // message's state is not changed.
            handleException(e, msgId);
            FileUtils.deleteQuietly(tempDir);
        } finally {
            MDC.remove("sedexId");    
        }
	}
	
    /* logs a failed script execution */
    protected void handleException(Exception e, String msgId) {
        log.info("problem executing script for message {0}. stacktrace:", e, msgId);
    }


    /* helper to create message update audit trail */
    public void updateAudit(Message msg, Message.MessageState state, String oldFilename) {
        // Passes a null error text, as used for SCRIPT_START.
        updateAudit(msg, state, oldFilename, null);
    }
    
    /**
     * Makes a property-by-property copy through PropertyUtils. If copying fails, it returns the
     * original object, so the setMessageLocation call in handle then changes the caller's message
     * too.
     */
    private Message cloneMessage(Message msg){
        Message clone = new Message();
        try {
            PropertyUtils.copyProperties(clone, msg);
        } catch (Exception e) {
            log.debug("It is a clone. ignore exeption", e);
            clone = msg;
        } 
        return clone;
    }

    /* helper to update audit trail */
    @Transactional(TransactionPropagationType.REQUIRED)
    public void updateAudit(Message msg, Message.MessageState state, String oldFilename, String errorText) {
        // The true argument asks Seam to create the component if it is absent; this also covers
        // calls from the launcher thread.
        if(messageRepository == null){
             messageRepository = (MessageRepository) Component.getInstance("messageRepository", true);
        }
        log.debug("update audit trail for message with id '{0}', messageId '{1}', messageState {2}", msg.getId(),msg.getMessageId(), state);
        Audit audit = new Audit(msg);
        // The new state is set on msg before the Audit takes its values from it.
        msg.setMessageState(state);
        audit.updateAudit(msg);
        audit.setOldFileName(oldFilename);
        audit.setError(errorText);
        // get actual message for merge
        if(msg.getId() != null){
            msg = messageRepository.findById(msg.getId());
        }

        audit.setMessage(msg);
        msg.addAuditTrail(audit);
        // The message is persisted before its new audit.
        messageRepository.persist(msg);
        messageRepository.persist(audit);
        log.debug("Audit updated for message id '{0}', audit id '{1}'", msg.getMessageId(), audit.getId());
    }
	
	/**
	 * renders the message as pdf and moves it into the given directory.
	 * @return the pdf file, or null if it could not be created
	 */
	private File createPdf(Message message, String sedexId, final File destinationDir) {
		String locale = fileRepository.getDefaultLocale(sedexId);
		File pdf = null;
		try {
			pdf = pdfRenderer.exportZip2Pdf(sedexId, message
					.getMessageLocation(), locale, message.getReceivedDate());
			// The parent is read before the move, because afterwards pdf no longer points into it.
			File parent = pdf.getParentFile();
			FileUtils.moveFileToDirectory(pdf, destinationDir, false);
			// After the move, pdf points at the file's new place in destinationDir.
			pdf = new File(destinationDir, pdf.getName());
			// The render directory is removed only when its path contains "tempZip"; any other
			// parent is left in place.
			if(parent.getAbsolutePath().contains("tempZip")) {
  			FileUtils.deleteQuietly(parent);
			}
		} catch (IOException e) {
			// Both failure types are only logged. A failed move returns the file at its render
			// location, and a failed render returns null.
			log.warn("w-0207 | can't print message {0}. cause: {1}", message
					.getMessageId(), e.getMessage());
		} catch (SmClientApplicationException e) {
			log.warn("w-0207 | can't print message {0}. cause: {1}", message
					.getMessageId(), e.getMessage());
		}
		return pdf;
	}

	/**
	 * loads and instantiates the groovy script configured for the message.
	 * @return the script controller, or null if no script is configured
	 * @throws IOException 
	 */
	private GroovyScriptController getScript(String sedexId,
            Message msg, Configuration scriptConfiguration) throws IOException {
		GroovyScriptController groovyScriptCtrl = null;
	    String messageType = msg.getMessageType();
		String subMessageType = msg.getSubMessageType();
		String gvyFilename = null;
		try {
			gvyFilename = scriptConfiguration.getString(PATH_KEY);

			// handle only calls this with a non-empty section, so this branch always runs from
			// there.
			if (!scriptConfiguration.isEmpty()) {
				// A relative @path is resolved against the JVM's working directory.
				File groovyScriptFile = new File(gvyFilename);
				// A new class loader per call means the script is read and compiled again for
				// every message.
				GroovyClassLoader gcl = new GroovyClassLoader();
				String groovyText = FileUtils.readFileToString(groovyScriptFile);
				// the last parameter is the code base of the generated classes
				GroovyCodeSource groovySrc = new GroovyCodeSource(groovyText,
						"external" + messageType + subMessageType, "/externalScript");
				Class<GroovyScriptController> clazz = gcl.parseClass(groovySrc);
				Object aScript = clazz.newInstance();
				// A script class that does not implement GroovyScriptController fails here with a
				// ClassCastException. That exception is not caught in this method and reaches the
				// catch in handle.
				groovyScriptCtrl = (GroovyScriptController) aScript;
			}
			return groovyScriptCtrl;

		} catch (IOException e) {
			throw e;
		} catch (InstantiationException e) {
			log.warn("script {0} must implement {1}",gvyFilename, GroovyScriptController.class);
			// Instantiation failures are wrapped as IOException, so callers see a single checked
			// type.
			throw new IOException(e);
		} catch (IllegalAccessException e) {
			log.warn("script {0} must implement {1}",gvyFilename, GroovyScriptController.class);
			throw new IOException(e);
		}

	}
	

}
