/*
 * Defines numbered status codes with texts for problems found in a message zip, and, in nested
 * MessageType, the names of the files within it. getStatusCode turns a file name or file type,
 * together with whether the file was invalid rather than missing, into the matching code.
 */
package ch.admin.smclient.service;

public enum StatusCode {

	/**
	 * getErrorCode returns the explicit number, not the ordinal; e.g. GENERAL_ERROR is 99,
	 * declared before PDF_ERROR at 8.
	 */
	NO_ERROR(0, ""), ZIPFILE(1, "Invalid or corrupt zip file"), MISSING_HEADER(2, "Missing header.xml docuument"), MISSING_MESSAGE(3, "Missing message.xml document"), INVALID_HEADER(4, "Invalid or corrupt header.xml document"), INVALID_MESSAGE(5, "Invalid or corrupt message.xml document"), INVALID_ATTACHMENT(6, "Magic number does not match file extension"), ATTACHMENTS_NOT_REFERENCED(7, "No referenced attachments"), TESTBED_INVALID_SEDEX_ENVELOPE(9998, "Sedex envelope of message is invalid"), TESTBED_NO_ENVELOPE(9999, "Message had no sedex envelope"), GENERAL_ERROR(99, "General unknow error"), PDF_ERROR(8, "PDF could not be generated"), MORE_THAN_ONE_RECIPIENTS(10, "Message has more than one recipient"), PARTIALLY_VALID(11, "Message is partially valid"), FAILED_AFTER_MAX_RETRIES(12, "Message failed after the maximum number of retries");

	public static enum MessageType {
		/**
		 * SEDEX_EVENLOPE and ELM_ENVELOPE share "envelope.xml", so a file-name lookup of an
		 * envelope always resolves to SEDEX_EVENLOPE, the one declared first.
		 */
		MESSAGE_XML_NAME("message.xml"), HEADER_XML_NAME("header.xml"), SEDEX_EVENLOPE("envelope.xml"), ERROR_XML_NAME("error.xml"), ELM_ENVELOPE("envelope.xml");

		/**
		 * The first type whose name without suffix starts the file name, case-sensitive, so
		 * "message_1.xml" of a grouped message is MESSAGE_XML_NAME; an unknown or null name throws
		 * IllegalArgumentException rather than returning null.
		 */
		private static MessageType valueOfFileName(String messageType) {
			MessageType type = null;
			for (MessageType mt : values()) {
				// The type == null guard keeps the first match, because later constants with the
				// same prefix would otherwise overwrite it.
				if (type == null && messageType != null && messageType.startsWith(mt.getFileNameNoSuffix()))
					type = mt;
			}
			if (type == null)
				throw new IllegalArgumentException("no type found with messageType:" + messageType);
			return type;
		}

		private String fileName;

		private MessageType(String fileName) {
			this.fileName = fileName;
		}

		public String getFileName() {
			return this.fileName;
		}

		/** The file name without its extension, e.g. "message". */
		public String getFileNameNoSuffix() {
			return this.fileName.substring(0, this.fileName.lastIndexOf('.'));
		}

		/** The extension with its dot, e.g. ".xml". */
		public String getExtension() {
			return this.fileName.substring(this.fileName.lastIndexOf('.'));
		}

		/** The file name with a suffix before the extension, e.g. "error_1.xml" for "_1". */
		public String getFileName(String suffix) {
			return getFileNameNoSuffix() + (suffix == null ? "" : suffix) + getExtension();
		}
	};

	private int code;
	private String message;

	StatusCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getErrorCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * E.g. "header.xml" with invalid true gives INVALID_HEADER, with invalid false MISSING_HEADER.
	 */
	public static StatusCode getStatusCode(String messageType, boolean invalid) {
		MessageType type = MessageType.valueOfFileName(messageType);
		return getStatusCode(type, invalid);
	}

	public static StatusCode getStatusCode(MessageType messageType, boolean invalid) {
		// ERROR_XML_NAME and ELM_ENVELOPE have no case and reach the IllegalArgumentException; a
		// null argument throws NullPointerException in the switch itself.
		switch (messageType) {
			case MESSAGE_XML_NAME:
				return invalid ? StatusCode.INVALID_MESSAGE : StatusCode.MISSING_MESSAGE;
			case HEADER_XML_NAME:
				return invalid ? StatusCode.INVALID_HEADER : StatusCode.MISSING_HEADER;
			case SEDEX_EVENLOPE:
				return invalid ? StatusCode.TESTBED_INVALID_SEDEX_ENVELOPE : StatusCode.TESTBED_NO_ENVELOPE;
		}
		throw new IllegalArgumentException("invalid messageType");
	}

}
