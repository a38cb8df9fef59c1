/*
 * Resolves the testbed mailbox folders as File objects by asking the injected DirectoryRepository
 * for one property key each under the testbed id. The getters differ only in that key. The
 * adapter-side boxes (outbox, receipt, inbox) and the client-side boxes (inbox, receipt, outbox,
 * failed, sent) are told apart by their keys.
 */
package ch.admin.smclient.service;

import java.io.File;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;

@Name("boxLocationFinder")
@AutoCreate
public class BoxLocationFinder {

	@Logger
	Log log;
	/**
	 * Public because TestBedPoller and the testbed command also use it for message validation and
	 * for reading the testbed properties.
	 */
	public final static String TESTBED_SEDEX_ID = "testbed";
	
	/**
	 * Injected by Seam; every getter reads it through getDirectoryRepository, so it must be set
	 * before any lookup.
	 */
	@In
	private DirectoryRepository directoryRepository;
	
	public File getAdapterOutboxLocation() throws Exception {
		return getDirectoryRepository().getDirectoryLocation(TESTBED_SEDEX_ID,
				"adapter.outbox.location");
	}

	public File getAdapterReceiptLocation() throws Exception {
		return getDirectoryRepository().getDirectoryLocation(TESTBED_SEDEX_ID,
				"adapter.receipt.location");
	}

	public File getAdapterInboxLocation() throws Exception {
		return getDirectoryRepository().getDirectoryLocation(TESTBED_SEDEX_ID,
				"adapter.inbox.location");
	}

	public File getSMClientInbox() throws Exception {
		return getDirectoryRepository().getDirectoryLocation(TESTBED_SEDEX_ID,
				"inbox.location");
	}

	public File getSMClientReceipt() throws Exception {
		return getDirectoryRepository().getDirectoryLocation(TESTBED_SEDEX_ID,
				"receipt.location");
	}

	public File getSMClientOutbox() throws Exception {
		return getDirectoryRepository().getDirectoryLocation(TESTBED_SEDEX_ID,
				"outbox.location");
	}

	public File getSMClientFailed() throws Exception {
		return getDirectoryRepository().getDirectoryLocation(TESTBED_SEDEX_ID,
				"failed.location");
	}

	public File getSMClientSent() throws Exception {
		return getDirectoryRepository().getDirectoryLocation(TESTBED_SEDEX_ID,
				"sent.location");
	}

	/**
	 * Exposes the repository so TestBedPoller can also read the testbed properties, such as
	 * testbed.errortext.
	 */
	public DirectoryRepository getDirectoryRepository() throws Exception {
		return directoryRepository;
	}

}
