/*
 * Thrown by StopEventHandler to end a dom4j parse early; it carries the document parsed so far.
 */
package ch.admin.smclient.util;

import org.dom4j.Document;

public class AbortParsingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient Document document;

	public AbortParsingException(Document document, String message) {
		super(message);
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}
}
