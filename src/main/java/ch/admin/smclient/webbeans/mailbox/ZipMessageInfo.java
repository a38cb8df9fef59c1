/*
 * Holds what is needed to build an outgoing zip message: the message object, its schema, an
 * optional answer folder and the attachment list.
 */
package ch.admin.smclient.webbeans.mailbox;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ZipMessageInfo {

	private Object messageObject;
	private String schema;
	private File answerFolder;
	private List<Attachment> attachments;

	public ZipMessageInfo(Object messageObject, String schema) {
		this(messageObject, schema, null, emptyAttachments());
	}

	public ZipMessageInfo(Object messageObject, String schema, File answerFolder) {
		this(messageObject, schema, answerFolder, emptyAttachments());
	}

	public ZipMessageInfo(Object messageObject, String schema, List<Attachment> attachments) {
		this(messageObject, schema, null, attachments);
	}

	/**
	 * A null attachment list becomes an empty one, so getAttachments never returns null and
	 * callers can loop over it without a check.
	 */
	public ZipMessageInfo(Object messageObject, String schema, File answerFolder, List<Attachment> attachments) {
		this.messageObject = messageObject;
		this.schema = schema;
		this.answerFolder = answerFolder;
		if (attachments == null) {
			this.attachments = emptyAttachments();
		} else {
			this.attachments = attachments;
		}
	}

	/**
	 * Collections.emptyList is immutable, so adding to the list of an instance built without
	 * attachments throws UnsupportedOperationException.
	 */
	private static List<Attachment> emptyAttachments() {
		return Collections.emptyList();
	}

	public Object getMessageObject() {
		return messageObject;
	}

	public String getSchema() {
		return schema;
	}

	public File getAnswerFolder() {
		return answerFolder;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}
}
