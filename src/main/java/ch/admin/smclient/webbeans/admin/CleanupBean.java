/*
 * Runs a ProcessCleaner for the current mandant with a chosen date, then reports the outcome,
 * quoting the message count last announced by a CLEANUP_MSG_AMOUNT event.
 */
package ch.admin.smclient.webbeans.admin;

import ch.admin.smclient.model.User;
import ch.admin.smclient.bpm.ProcessCleaner;

import java.util.Date;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;

@Name("cleanupBean")
public class CleanupBean {
			
	private Date date;
	
	private Integer messagesToDelete;

	@Logger
	private Log log;
	
	@In
	private FacesMessages facesMessages;
	
	@In
	User user;
	
	@In
	ProcessCleaner messageCleaner;
	
	public void cleanup() {
		// Any exception is logged and reported with the timeout message. Both outcomes quote
		// messagesToDelete, which stays null until the event has been observed.
		try {
			messageCleaner.cleanup(date, user.getMandantSedexId());
			facesMessages.addFromResourceBundle("cleanup.complete", new Object[]{messagesToDelete});
		} catch (Exception e) {
			log.error("message cleanup failed", e);
			facesMessages.addFromResourceBundle("cleanup.timeout", new Object[]{messagesToDelete});
		}
	}
	
	@Observer("CLEANUP_MSG_AMOUNT")
	public void updateMessageAmount(int amount) {
		log.debug("observed event, get {0} messages.", amount);
		messagesToDelete = amount;
		log.debug("number of message to be deleted updated to {0}.", messagesToDelete);
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
	
	public Integer getMessagesToDelete() {
		return messagesToDelete;
	}

	public void setMessagesToDelete(Integer messagesToDelete) {
		this.messagesToDelete = messagesToDelete;
	}	
}
