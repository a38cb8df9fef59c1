/*
 * Gives the admin pages backup and restore actions for the current user's mandant by delegating to
 * a BackupUtility, and reports restore results as localized faces messages.
 */
package ch.admin.smclient.webbeans.admin;

import ch.admin.smclient.model.User;
import ch.admin.smclient.service.BackupUtility;

import java.io.IOException;

import org.jboss.seam.Component;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.faces.FacesMessages;

@Name("backupBean")
public class BackupBean {

	@In(create = true) FacesMessages facesMessages;
	
	private BackupUtility backupUtility;
	
	User user;
	
	@Create
	public void init() {
		// The user is not injected, so it is looked up from the Seam context when the component is
		// created. The utility is then initialised with that mandant id before any action runs.
		if (user == null) {
			user = (User) Component.getInstance("user");
		}
		if (backupUtility == null) {
			backupUtility = new BackupUtility();
			backupUtility.init(user.getMandantSedexId());
		}
	}
	
	public void restoreFiles() throws IOException {
		if (backupUtility.restoreFiles(user.getMandantSedexId())) {
			facesMessages.addFromResourceBundle("backup.files.restored", new Object[0]);
		} else {
			facesMessages.addFromResourceBundle("backup.files.notrestored", new Object[0]);
		}
	}
	
	public void backupDB() throws IOException {
		// Unlike the two restores, a backup posts no message.
		backupUtility.backupDB(user.getMandantSedexId());
	}
	
	public void restoreDB() throws IOException {
		if (backupUtility.restoreTables(user.getMandantSedexId())) {
			facesMessages.addFromResourceBundle("backup.db.restored", new Object[0]);
		} else {
			facesMessages.addFromResourceBundle("backup.db.notrestored", new Object[0]);
		}
	}
}
