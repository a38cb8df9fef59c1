/*
 * Holds the serializable state that one process run shares between its actions. This covers
 * recipient messages, receipt file pairs per recipient, the temp directory, the status code, the
 * process id and an error text. The messages map starts null and is only ever supplied through
 * setMessages, so that must be called before getMessage or setMessage.
 */
package ch.admin.smclient.bpm;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.service.StatusCode;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;

/**
 * 
 * state of process, contains references to
 * 
 * messages: messages per recipient and the temp working area (tempDir)<br/>
 * protocolReceipts: location and name of receipt files per recipient<br/>
 * statusCode: (internal) Information to why the process was started or ended
 */
public class ProcessState implements Serializable {
	private static final long serialVersionUID = -6414436888618431388L;

	private File tempDir;
	private Map<String, Message> messages;
	/**
	 * Created empty here, unlike messages, so addProtocolReceipt works at once; getProtocolReceipt
	 * returns null for a recipient without an entry.
	 */
	private Map<String, Pair<File, File>> protocolReceipts = new HashMap<String, Pair<File, File>>();
	private StatusCode statusCode;
	private Long processId;
	private String errorText;

	public File getTempDir() {
		return tempDir;
	}

	public void setTempDir(File tempDir) {
		this.tempDir = tempDir;
	}

	public Message getMessage(String recipientId) {
		return messages.get(recipientId);
	}

	public void setMessage(String recipientId, Message message) throws IOException {
		messages.put(recipientId, message);
	}

	/**
	 * Stores the caller's map itself, so changes made through either reference are seen by both.
	 */
	public void setMessages(Map<String, Message> messages) {
		this.messages = messages;
	}
	
	/**
	 * Returns the parsed document of whichever message the map's iterator yields first, so with
	 * several recipients the result depends on the map's ordering.
	 */
	public Document getParsedDocument() {
	    if (messages != null && !messages.isEmpty()) {
	        return messages.values().iterator().next().getParsedDocument();
	    }
	    return null;
	}

	public Map<String, Message> getMessages() {
		return messages;
	}

	public Pair<File, File> getProtocolReceipt(String recipientId) {
		return protocolReceipts.get(recipientId);
	}

	public void addProtocolReceipt(String recipientId, Pair<File, File> files) {
		this.protocolReceipts.put(recipientId, files);
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public Long getProcessId() {
		return this.processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

}
