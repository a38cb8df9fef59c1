/*
 * Displays one stored message and serves its attachments, as a Seam bean that lives for a
 * conversation. evaluateHeaderFields must run first: it parses the message file into a document
 * and flattens the root's first child into headerFields and its second into messageFields. It also
 * records the attachment entry names and the receipt entry, then marks the message read. The later
 * calls (checkAttachmentFile, uploadAttachment, getValueFromBundle) rely on the currentMessage and
 * attachFiles it leaves behind, and backToMailBox ends the conversation.
 */
package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.util.MimeTypeUtil;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.web.TreeElement;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.SeamResourceBundle;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;

@Name("viewHeaderBean")
@Scope(ScopeType.CONVERSATION)
public class ViewHeaderBean {

	@Logger
	private Log log;

	@In(create = true)
	private MailboxService mailboxService;

	@In
	private MessageHandler messageHandler;

	@In(create = true)
	FacesMessages facesMessages;

	@In
	FileRepository fileRepository;

	private List<TreeElement> headerFields;
	private List<TreeElement> messageFields;
	private List<String> attachFiles;
	private String receipt;

	private boolean showMessageFileds = false;

	@Out
	private Message currentMessage;

	/**
	 * Joins a running conversation instead of starting a second one, so reopening a message reuses
	 * this bean.
	 */
	@Begin(join = true)
	public String evaluateHeaderFields(Message msg) {
		this.currentMessage = msg;
		try {
			File messageFile = new File(currentMessage.getFolder(),
					currentMessage.getFileName());
			log.debug("read header of: {0} ", messageFile);

			this.headerFields = new ArrayList<TreeElement>();
			this.messageFields = new ArrayList<TreeElement>();

			Document xmlDoc = messageHandler
					.parseMessageToDocument(messageFile);
			// Stores the parsed document on the message for later use, so the file is parsed only
			// once here.
			currentMessage.setParsedDocument(xmlDoc);
			Iterator<Element> eIterator = xmlDoc.getRootElement().elementIterator();
			Element currentElem = eIterator.next();
			this.fillFieldsList(currentElem, this.headerFields, 0);
			// A root with a single child leaves messageFields empty, because fillFieldsList does
			// nothing for null.
			currentElem = eIterator.hasNext() ? eIterator.next() : null;
			this.fillFieldsList(currentElem, this.messageFields, 0);
			attachFiles = ZipTool.getAttachmentEntries(messageFile);
			receipt = ZipTool.getEntry(messageFile, ".zip");

			// Marks the message read only after parsing and reading the zip entries have all
			// succeeded.
			mailboxService.markRead(msg, true);
			return "viewHeader";
		} catch (Exception ex) {
			log.warn("w-0210 | Unable to view message {0}", ex, msg.getId());
			facesMessages.addFromResourceBundle("viewmsgheader.messageDeleted");
			return "listmessages";
		}
	}

	public boolean checkAttachmentFile(String filename)
			throws UnsupportedEncodingException {
		String filenameUTF8 = new String(filename.getBytes("UTF8"), "UTF8");
		// Matches against the names collected by evaluateHeaderFields.
		if (this.attachFiles.contains(filenameUTF8)) {
			return true;
		}
		return false;
	}

	@End
	public String backToMailBox() {
		return "listmessages";
	}

	public void uploadAttachment(String entry) {
		ZipFile zip = null;
		try {

			File messageFile = new File(currentMessage.getFolder(),
					currentMessage.getFileName());
			log.debug("uploading entry name {1} from file {0}",
					messageFile.getAbsolutePath(), entry);

			// Opens the message file itself as a zip archive and scans its entries for an exact
			// name match.
			zip = new ZipFile(messageFile);
			InputStream is = null;

			for (Enumeration<? extends ZipArchiveEntry> en = zip.getEntries(); en
					.hasMoreElements();) {
				ZipArchiveEntry entry1 = en.nextElement();
				if (entry1.getName().equals(entry)) {
					is = zip.getInputStream(entry1);
					break;
				}
			}

			// A BufferedInputStream supports mark and reset, so the same stream can feed type
			// detection and then the copy.
			BufferedInputStream bio = new BufferedInputStream(is);

			ExternalContext ctxt = FacesContext.getCurrentInstance()
					.getExternalContext();
			HttpServletResponse response = (HttpServletResponse) ctxt
					.getResponse();

			// Clears any headers and buffered output before the file is written.
			response.reset();

			// Strips any folder path from the entry name, so "attachments/doc.pdf" is offered as
			// "doc.pdf".
			String fileName = entry.substring(entry.lastIndexOf("/") + 1);

			response.setContentType(MimeTypeUtil.getMostSpecificMimeType(bio));
			response.setHeader("Content-Disposition", "attachment;Filename="
					+ fileName);

			IOUtils.copy(bio, response.getOutputStream());
			// Tells JSF that the response is already written, so no view is rendered after the
			// download.
			FacesContext.getCurrentInstance().responseComplete();
		} catch (Exception ex) {
			log.warn("w-0211 | Unable to upload file", ex);
			facesMessages.addFromResourceBundle("viewmsgheader.messageDeleted");
		} finally {
			// Errors from closing the archive are ignored, so they cannot replace the original
			// outcome.
			try {
				zip.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Builds a key from the message's version suffix, the field name and the field value. For
	 * example, "v2", "status" and "1" give "v2|status.1". If the bundle has no such key, the raw
	 * value is shown.
	 */
	public String getValueFromBundle(TreeElement element) {
		String prefix = currentMessage.getVersionSuffix(element.getElement());

		try {
			StringBuilder key = new StringBuilder();

			key.append(prefix).append("|");
			key.append(element.getName()).append(".");
			key.append(element.getValue());

			return SeamResourceBundle.getBundle().getString(key.toString());
		} catch (MissingResourceException e) {
			return element.getValue();
		}
	}

	public List<TreeElement> getHeaderFields() {
		return headerFields;
	}

	public List<TreeElement> getMessageFields() {
		return messageFields;
	}

	public List<String> getAttachFiles() {
		return attachFiles;
	}

	public void setAttachFiles(List<String> attachFiles) {
		this.attachFiles = attachFiles;
	}

	public boolean isShowMessageFileds() {
		return showMessageFileds;
	}

	public void setShowMessageFileds(boolean showMessageFileds) {
		this.showMessageFileds = showMessageFileds;
	}

	public Message getCurrentMessage() {
		return currentMessage;
	}

	public void setCurrentMessage(Message currentMessage) {
		this.currentMessage = currentMessage;
	}

	/**
	 * recursive get all fields
	 */

	@SuppressWarnings("unchecked")
	void fillFieldsList(Element element, List<TreeElement> list, int level) {
		// Records every element below the starting one, each at its depth, with a sort weight of
		// depth times 1000. The starting element, at level 0, is skipped. For example, a child
		// "sender" holding "id" adds sender at level 1 with weight 1000, then id at level 2 with
		// weight 2000.
		if (element != null) {
			String name = element.getName();
			String value = (String) element.getData();
			if (level != 0) {
				list.add(new TreeElement(level, level * 1000, name, value,
						element));
			}

			// loop through child elements
			int j = 0;
			for (Iterator<Element> it = element.elementIterator(); it.hasNext();) {
				Element currentElement = it.next();
				// Children with no content are left out, together with everything beneath them.
				if (currentElement.hasContent()) {
					fillFieldsList(currentElement, list, level + 1);
				}
				j++;
			}
		}
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

}
