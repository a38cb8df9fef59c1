/*
 * Backs the attachment step of composing a message by keeping a list of Attachment entries, each
 * holding uploaded files, in step with the attachment elements of the message object injected as
 * messageTransfer. add and remove change both lists at the same position through
 * AttachmentAnalyzer, and validateUpload moves accepted new uploads into an attachment. save fills
 * the message from the attachments and passes both, with the current schema name, to
 * MessageFileProducer to build a zip message. The allowed MIME types and their extensions are
 * fixed at creation.
 */
package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.User;
import ch.admin.smclient.schema.SchemaParser;

import com.sun.xml.xsom.XSSchemaSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.xml.bind.MarshalException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.core.Events;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;

@Name("attachmentBean")
@Scope(ScopeType.CONVERSATION)
@AutoCreate
public class AttachmentBean {
    @In(create=true)
    FacesMessages facesMessages;
    @Logger
	Log log;

	private static final String TIFF = "image/tiff";
	private static final String PDF = "application/pdf";

	private static final String NAV_REDIRECT = "redirect";

	private static final String NAV_BACK = "back";

	private static final String NAV_DONE = "thanks";

	/**
	 * Positions here match the message's attachment element list, which remove depends on.
	 */
	List<Attachment> attachments;

	private List<String> mimeType;
	private Map<String, String> fileExtensions;
	
	@In
	private AttachmentAnalyzer attachmentAnalyzer;

	@In(required = false)
	private Object messageTransfer;

	@In(required = false)
	private MessageType messageType;
	
	@In
	private MessageFileProducer messageFileProducer;

	@In
	private User user;
	
	@In
    SchemaParser schemaParser;

	@Create
	public void init() throws Exception {
		initAttachments();
		initFileExtensions();
	}

	/**
	 * The bean entry and the message element are added together, so both lists grow by one.
	 */
	public String add() throws Exception {
		attachments.add(new Attachment());
		attachmentAnalyzer.addAttachmentObject(messageTransfer);
		return NAV_REDIRECT;
	}

	/**
	 * The attachment's files are deleted first; the index found here then removes the message
	 * element at the same position.
	 */
	public String remove(Attachment attachment) {
		attachment.deleteAll();
		int index = attachments.indexOf(attachment);
		attachments.remove(index);
		attachmentAnalyzer.removeAttachmentObject(messageTransfer, index);
		return NAV_REDIRECT;
	}

	/**
	 * Returns "back" without a conversation messageId and "back_<id>" with one, for example
	 * "back_42".
	 */
	public String back() {
		String msgId = (String) Contexts.getConversationContext().get ("messageId");
		if (StringUtils.isEmpty (msgId)) {
			return NAV_BACK;
		}
		else {
			return NAV_BACK + "_" + msgId;
		}
	}

	/**
	 * Names longer than 36 characters become the first 28, "...", and the last 8; a 40-character
	 * name gives 39 characters.
	 */
	public String getRestrictedLengthFileName (String filename) {
		Integer filenameLength = filename.length();
		if (filenameLength > 36) {
			return filename.substring(0, 28) + "..." + filename.substring(filenameLength - 8);
		} else {
			return filename;
		}
	}

	/** Check if a file is already defined in any attachment */
	public boolean isFileInAttachmentsList(String name) {
		// Only files already accepted into an attachment's files list are compared, by exact name.
		Iterator<Attachment> attachmentIt = attachments.iterator();
		while (attachmentIt.hasNext()) {
			Attachment nextAttachment = attachmentIt.next();
			Iterator<FileUpload> fileIt = nextAttachment.files.iterator();
			while (fileIt.hasNext()) {
				FileUpload next = fileIt.next();
				log.debug("isFileInAttachmentsList(): Name checked {0} against {1}",
					next.getName(), name);
				if (next.getName().equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each new upload that is invalid or has a name already present in any attachment is reported,
	 * dropped and its file deleted quietly; the rest go to the attachment's files. Because
	 * accepted files are checked too, a second upload with the same name in one batch is rejected.
	 */
	public void validateUpload(Attachment attachment) {
		List<FileUpload> files = attachment.getNewFiles();
		Iterator<FileUpload> fileIt = files.iterator();
		while (fileIt.hasNext()) {
			FileUpload next = fileIt.next();
			log.debug("validateUpload(): File to add:" + next.getName());
			if (!next.isValid()) {
				/*
				 * Rückmeldung an User
				 */
				FacesMessages.instance().add(StatusMessage.Severity.ERROR, "#{messages['attachment.invalid.mimetype']} {0}", next.getName());
				fileIt.remove();
				FileUtils.deleteQuietly(next.getFile());
			} 
			else if (isFileInAttachmentsList(next.getName())) {
				log.info("i-0302 | validateUpload(): File already exists:" + next.getName());
				FacesMessages.instance().add(StatusMessage.Severity.WARN, "#{messages['attachment.file.alreadyexists']} {0}", next.getName());
				fileIt.remove();
				FileUtils.deleteQuietly(next.getFile());
			}
			else {
				log.debug("validateUpload(): File added:" + next.getName());
				attachment.files.add(next);
			}
		}
		// Emptying the new-file list after the loop leaves accepted uploads only in files.
		files.clear();
	}

	/**
	 * True when the message holds attachments as a List, that is, when several attachment elements
	 * are possible.
	 */
	public boolean isAttachmentList() {
		return attachmentAnalyzer.extractAttachmentObject(messageTransfer) instanceof List<?>;
	}

	public boolean isStringType() throws Exception {
		return !String.class.isAssignableFrom(attachmentAnalyzer.extractDocumentType());
	}

	@End
	public String save() throws Exception {
		
		// The message fields are processed before the empty check, so that step runs even when
		// save then returns null.
		XSSchemaSet schema = schemaParser.parseCurrentSchema();
		messageTransfer = ComposeBean.processFields(messageTransfer, schema, messageType);
        
		if (!hasFilesInAttachments()) {
			FacesMessages.instance().add(StatusMessage.Severity.ERROR, "#{messages['attachment.error.empty']}");
			return null;
		}


		// The message elements are filled before the zip is built, so the zip info sees the merged
		// message.
		attachmentAnalyzer.fillAttachments(messageTransfer, attachments);
		try {
			ZipMessageInfo zipMessageInfo = new ZipMessageInfo(
					messageTransfer, currentSchema(), attachments); 
			messageFileProducer.createZipMessage(user.getMandantSedexId(), zipMessageInfo);
		} catch (MarshalException e) {
			facesMessages.add(StatusMessage.Severity.ERROR, e.getMessage());
			return null;
		}
        Events.instance().raiseEvent("ch.admin.smclient.webbeans.mailbox.ComposeBean.MessageSavedEvent");
		return NAV_DONE;
	}

	/*
	 * initialisiert den Anhang
	 */
	private void initAttachments() throws Exception {

		// The bean always starts with one empty Attachment entry.
		attachments = new LinkedList<Attachment>();
		attachments.add(new Attachment());

		/*
		 * bei optionalen Anhängen wird ein leeres Anhang-Element
		 * in der XML-Struktur hinzugefügt
		 */
		if (!attachmentAnalyzer.isAttachmentsRequired()) {
			attachmentAnalyzer.addAttachmentObject(messageTransfer);
		}
	}

	/*
	 * initialisiert die erlaubten Dateiformate
	 */
	private void initFileExtensions() {

		// The allowed MIME types, in the order TIFF then PDF.
		mimeType = new ArrayList<String>();
		mimeType.add(TIFF);
		mimeType.add(PDF);

		// Maps each MIME type to its accepted extensions as one comma-separated string.
		fileExtensions = new HashMap<String, String>();
		fileExtensions.put(TIFF, "tiff,tif");
		fileExtensions.put(PDF, "pdf");
	}

	private String currentSchema() {
        Map<String, Object> session = FacesContext.getCurrentInstance()
                                                 .getExternalContext()
                                                 .getSessionMap();
        return (String) session.get("schemaFileName");
    }
	
	/**
	 * True as soon as any attachment has at least one file; attachments with a null file list are
	 * skipped.
	 */
	private boolean hasFilesInAttachments() {
		for (Attachment att: attachments) {
			if (att.getFiles() != null && !att.getFiles().isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	public List<Attachment> getAttachments() {
		return attachments;
	}
	
	/**
	 * Callers get read-only views, so the lists set in initFileExtensions cannot be changed from
	 * outside.
	 */
	public List<String> getMimeType() {
		return Collections.unmodifiableList(mimeType);
	}
	
	public Map<String,String> getFileExtensions() {
		return Collections.unmodifiableMap(fileExtensions);
	}
}
