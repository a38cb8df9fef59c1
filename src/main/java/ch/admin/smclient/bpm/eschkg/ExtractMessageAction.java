/*
 * A workflow action unzips the first message held in the process state into an "extracted" folder
 * beside its file and prefixes each top-level XML file with the message id. It then registers one
 * message per resulting path in the process state and publishes the path list as the "messages"
 * process variable. The first path reuses the original message object, and later paths get
 * property copies with audit trail and id cleared. If unzipping fails, an error text is set and
 * the zip's own path becomes the only entry.
 */
package ch.admin.smclient.bpm.eschkg;

import ch.admin.smclient.bpm.AbstractBpmAction;
import ch.admin.smclient.bpm.ProcessState;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.FileUtils;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class ExtractMessageAction extends AbstractBpmAction implements ActionHandler {

	public void execute(final ExecutionContext executionContext) throws Exception {

		// init stores the context before anything below reads it.
		init(executionContext);

		final Message message = getMessage();
		final File messageLocation = message.getMessageLocation();
		final Collection<String> messages = extractMessage(messageLocation, message);
		updateProcessState(message, messages);

		executionContext.setVariable("messages", messages);

	}

	private Map<String, Message> updateProcessState(final Message message, final Collection<String> messages) {
		final ProcessState state = getProcessState();
		final Map<String, Message> messagesMap = state.getMessages();

		Message messageClone = message;

		boolean first = true;
		for (final String messagePath : messages) {
			// Only paths after the first need a new object, so the original message takes the
			// first extracted location.
			if (!first) {
				messageClone = new Message();
				try {
					PropertyUtils.copyProperties(messageClone, message);
					messageClone.setAuditTrail(null);
					messageClone.setId(null);

				} catch (final Exception e) {
					// A failed copy is only logged, and the partly filled clone is still stored.
					getLog().debug("exception while cloning message", e);
				}
			}
			messageClone.setMessageLocation(new File(messagePath));
			messagesMap.put(messagePath, messageClone);

			first = false;
		}
		state.setMessages(messagesMap);
		setProcessState(state);
		return messagesMap;
	}

	private Collection<String> extractMessage(final File messageFile, final Message msg) {
		final File dir = new File(messageFile.getParentFile(), "extracted" + File.separator);
		try {
			ZipTool.extractZip(messageFile, dir);

		} catch (final IOException e) {
			e.printStackTrace();
			getProcessState().setErrorText("extraction faileed");
			final ArrayList<String> dummy = new ArrayList<String>(1);
			dummy.add(messageFile.getAbsolutePath());
			return dummy;
		}
		return changeNames(dir, msg);
	}

	/**
	 * rename the source file: <messageid>_<rest of the file>
	 */
	private Collection<String> changeNames(final File dir, final Message msg) {
		// Only .xml files directly in the folder are picked up, not ones in subfolders.
		final Collection<File> files = FileUtils.listFiles(dir, new String[] { "xml" }, false);
		final Collection<String> result = new ArrayList<String>(files.size());
		for (final File file : files) {
			final File newName = createNewName(file, msg);
			// With message id 42, "a.xml" becomes "42_a.xml"; if the rename fails the old path is
			// kept.
			if (file.renameTo(newName)) {
				result.add(newName.getAbsolutePath());
			} else {
				getLog().debug("can't rename {0} to {1}", file, newName);
				result.add(file.getAbsolutePath());
			}

		}
		return result;
	}

	private File createNewName(final File file, final Message msg) {
		return new File(file.getParentFile(), msg.getMessageId() + "_" + file.getName());
	}

	protected Message getMessage() {
		// Needs a non-empty map; an empty one makes next() throw NoSuchElementException.
		return getProcessState().getMessages().values().iterator().next();
	}

	@Override
	public void init(final ExecutionContext ctx) {
		this.executionContext = ctx;
	}

}
