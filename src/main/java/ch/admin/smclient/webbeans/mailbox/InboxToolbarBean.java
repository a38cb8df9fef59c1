/*
 * Page-scoped actions for the inbox toolbar. Each bulk action gets its messages from
 * getCheckedMessages, which reads the "msgCheckBox" request parameters. It passes them to
 * mailboxService and compares the number handled with the number selected, adding a bundle error
 * message when fewer succeed. Printing uses a map of PostScript-capable print services keyed by
 * name. That map is built once per bean and also sets selectedPrinter to the system default.
 * printersList is derived from it once.
 */
package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.exceptions.MessageLockedException;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.session.SmClientIdentity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.servlet.http.HttpServletRequest;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;

@Name("inboxToolbarBean")
@Scope(ScopeType.PAGE)
public class InboxToolbarBean {

	@Logger
	private Log log;

	@In(create = true)
	private MailboxService mailboxService;

	@In(create = true)
	FacesMessages facesMessages;

	@In
	SmClientIdentity identity;

	private String selectedPrinter = null;
	private List<SelectItem> printersList;
	/**
	 * Map [printer name -> printer object]
	 */
	private Map<String, PrintService> availablePrinters = null;

	/**
	 * Moves each checked message to DELETED with state DELETE; messages that fail are logged and
	 * left out of the returned count.
	 */
	public int deleteSelectedMessages() {
		List<Message> messages = getCheckedMessages();
		int deleted = moveMessagesFolder(messages, MailboxFolder.DELETED, Message.MessageState.DELETE);
		log.debug("{0} messages deleted", deleted);
		return deleted;
	}

	/**
	 * Restore messages from the deleted folder to the inbox folder
	 * 
	 * @return number of restored messages
	 */
	public int restoreSelectedMessages() {
		List<Message> messages = getCheckedMessages();
		int restored = moveMessagesFolder(messages, MailboxFolder.INBOX, Message.MessageState.RESTORE);
		log.debug("{0} messages restored", restored);
		return restored;
	}

	public void printSelectedMessages() {
		// init variables for printing
		int printMessages = 0;
		List<Message> messages = null;

		try {
			messages = getCheckedMessages();

			// An unset or unknown printer name gives null here and falls back to the first map
			// entry, whose choice follows HashMap order.
			PrintService ps = getAvailablePrinters().get(selectedPrinter);
			if (ps == null) {
				if (getAvailablePrinters().isEmpty()) {
					log.warn("w-0207 | can't print messages, no printer available");
					// With no printers at all, every message is reported as unprinted; for
					// example, 3 selected gives arguments 3 and 0.
					facesMessages.addFromResourceBundle("error.viewmsgheader.printer", messages.size(), 0);
					return;
				}
				ps = getAvailablePrinters().values().iterator().next();
			}
			log.debug("Printing messages using: {0}", ps.getName());

			printMessages = mailboxService.printMessages(messages, identity.getUser().getDefaultLanguage(), ps);

		} catch (SmClientApplicationException e) {
			log.warn("w-0207 | can't print messages", e);
			if (e.getBundleKey() != null) {
				// printMessages is still 0 when printMessages throws, so the error names the
				// subject of the first selected message.
				facesMessages.addFromResourceBundle(e.getBundleKey(), messages.get(printMessages).getSubject());
			} else {
				logException(e);
			}
			return;
		} catch (Exception ex) {
			logException(ex);
			return;
		}

		// Partial success is reported with both counts; for example, 5 selected and 3 printed adds
		// the printer error with 5 and 3.
		if (printMessages < messages.size()) {
			log.warn("w-0208 | {0} messages was selected to print, but {1} were printed", messages.size(), printMessages);
			facesMessages.addFromResourceBundle("error.viewmsgheader.printer", messages.size(), printMessages);
		}
	}

	private void logException(Exception ex) {
		log.warn("w-0207 | can't print messages", ex);
	}

	/**
	 * MessageLockedException from the service propagates to the caller; a lower export count only
	 * adds an error message.
	 */
	public void exportSelectedMessages() throws MessageLockedException {
		List<Message> messages = getCheckedMessages();
		int i = mailboxService.exportMessages(messages, identity.getUser().getDefaultLanguage());

		if (i < messages.size()) {
			log.warn("w-0208 | {0} messages was selected to export, but {1} were exported", messages.size(), i);
			facesMessages.addFromResourceBundle("error.viewmsgheader.export", messages.size(), i);
		}
	}

	public void exportCsvSelectedMessages() {
		List<Message> messages = getCheckedMessages();
		int i = mailboxService.exportCsvMessages(messages, identity.getUser().getDefaultLanguage());

		if (i < messages.size()) {
			log.warn("w-0208 | {0} messages was selected to export as csv, but {1} were exported", messages.size(), i);
			facesMessages.addFromResourceBundle("error.viewmsgheader.export", messages.size(), i);
		}
	}

	public void markUnreadSelectedMessages() {
		List<Message> messages = getCheckedMessages();
		// Passing false marks the messages unread; a shortfall adds a generic error with no
		// counts.
		int i = mailboxService.markRead(messages, false);
		if (i < messages.size()) {
			facesMessages.addFromResourceBundle("error.viewmsgheader.markread");
		}
	}

	/**
	 * Return all checked message (checkbox should be checked)
	 * 
	 * @return List of Message objects
	 */
	public List<Message> getCheckedMessages() {
		ExternalContext ctxt = FacesContext.getCurrentInstance().getExternalContext();
		HttpServletRequest request = (HttpServletRequest) ctxt.getRequest();

		// get ids of all checked check boxes
		String[] boxes = request.getParameterValues("msgCheckBox");
		List<Long> Ids = new ArrayList<Long>();

		if (boxes != null) {
			for (String boxId : boxes) {
				Ids.add(Long.valueOf(boxId));
			}
		}

		return mailboxService.getMessageById(Ids);
	}

	public int getNumberOfMessages(MailboxFolder folder) {

		// Failed-to-receive messages are counted by listing them, while every other folder uses
		// the service's own count.
		if (folder == MailboxFolder.FAILED_TO_RECEIVE) {
			return mailboxService.getFileMessageList(folder, identity.getUser().getMandantSedexId()).size();
		} else {
			return mailboxService.getNumberOfMessages(identity.getUser().getMandantSedexId(), folder);
		}
	}

	/**
	 * Move messages to the destination folder if possible
	 * 
	 * @param messages
	 *            list of the messages
	 * @param destination
	 *            the final destination of the message
	 * @return number of moved messages
	 */
	private int moveMessagesFolder(List<Message> messages, MailboxFolder destination, Message.MessageState state) {
		// Only a RuntimeException is caught per message, so one failure is logged and the loop
		// goes on; proceed counts only successful moves.
		int proceed = 0;

		for (Message message : messages) {
			try {
				mailboxService.moveMessage(message, destination, state);
				proceed++;
			} catch (RuntimeException ex) {
				log.warn("w-0209 | Unable to move message {0}, cause {1}", message.getMessageId(), ex.getMessage());
			}
		}

		return proceed;
	}

	private Map<String, PrintService> getAvailablePrinters() {

		// Built once per bean; later calls return the same map even if printers change.
		if (availablePrinters == null) {
			availablePrinters = new HashMap<String, PrintService>();

			// JNA (Ghostscript's bridge in MessagePrinter) is loaded before the lookup brings CUPS (README "Printing")
			com.sun.jna.Native.getNativeSize(int.class);
			// Get all printers supporting postscript
			PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.POSTSCRIPT, null);

			// Overwrites any earlier selectedPrinter with the default's name whenever at least one
			// PostScript service and a default exist. The default need not support PostScript, in
			// which case printing falls back to the first map entry.
			if (printServices != null && printServices.length > 0 && PrintServiceLookup.lookupDefaultPrintService() != null) {
				selectedPrinter = PrintServiceLookup.lookupDefaultPrintService().getName();
			}
			
			assert printServices != null;
			for (PrintService ps : printServices) {
				availablePrinters.put(ps.getName(), ps);
			}
		}

		return availablePrinters;
	}

	/**
	 * Labels and values are both the printer names, in the map's key order, cached for the bean's
	 * life.
	 */
	public List<SelectItem> getPrintersList() {

		if (printersList == null) {
			printersList = new ArrayList<SelectItem>();
			for (String s : getAvailablePrinters().keySet()) {
				printersList.add(new SelectItem(s, s));
			}
		}
		return printersList;
	}

	public String getSelectedPrinter() {

		// getPrintersList builds the printer map first, which may already have set
		// selectedPrinter; the default is looked up again only if it is still null.
		if (selectedPrinter == null && !getPrintersList().isEmpty() && PrintServiceLookup.lookupDefaultPrintService() != null) {
			selectedPrinter = PrintServiceLookup.lookupDefaultPrintService().getName();
		}

		log.debug("Get selected printer {0}", selectedPrinter);

		return selectedPrinter;
	}

	public void setSelectedPrinter(String selectedPrinter) {
		this.selectedPrinter = selectedPrinter;
		log.debug("Set selected printer {0}", selectedPrinter);
	}
}
