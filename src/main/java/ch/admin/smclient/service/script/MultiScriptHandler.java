/*
 * Extends the script handler so its collaborators can be assigned through plain setters, and turns
 * both audit-update overloads into no-ops, so messages handled through it leave no audit entries.
 */
package ch.admin.smclient.service.script;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageProcessConfiguration;
import ch.admin.smclient.service.PdfRenderer;

import org.jboss.seam.log.Log;

public class MultiScriptHandler extends ScriptHandler {

	public void setLog(Log log){
		this.log = log;
	}
	
	/**
	 * Empty on purpose: the state and error text passed in are dropped.
	 */
	@Override
	public void updateAudit(Message msg, MessageState state, String oldFilename, String errorText){
		//suppress audit
	}
	
	@Override
	public void updateAudit(Message msg, MessageState state, String oldFilename){
		//suppress audit
	}
	
	/**
	 * Assigns the inherited field directly, with no null check.
	 */
	public void setFileRepository(FileRepository fileRepository){
		this.fileRepository = fileRepository;
	}
	
	public void setPdfRenderer(PdfRenderer pdfRenderer){
		this.pdfRenderer = pdfRenderer;
	}
	
	public void setMessageProcessConfiguration(MessageProcessConfiguration configuration){
		this.messageProcessConfiguration = configuration;
	}
	
}
